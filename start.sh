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
args=()
if [ -f stubs/server/server.py ]; then
  coproc SERVER { exec python3 stubs/server/server.py 0; }
  trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT
  read -r _ port <&"${SERVER[0]}"
  args+=("-Dmeudorama.server=http://127.0.0.1:$port")
fi
activity=${1:-}
[ $# -gt 0 ] && shift
extras=$(IFS='&'; echo "$*")
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}" \
  -Dstart.activity="$activity" -Dstart.extras="$extras"
