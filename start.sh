#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in server from stubs/:
#   ./start.sh                          the launcher activity, as Android starts the app
#   ./start.sh ACTIVITY [key=value...]  another activity of the app (simple name or full class name) with extras
#                                       (whole numbers as ints, the rest as strings)
#   ./start.sh push [key=value...]      delivers a push with these data keys to the app's FCM service, as FCM
#                                       would, prints its notification and opens what its tap opens
# Prints the texts of the visible views and writes target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")"
activity=${1:-}
[ $# -gt 0 ] && shift
extras=$(IFS='&'; echo "$*")
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$activity" -Dstart.extras="$extras"
