#!/usr/bin/env bash
# Resources with Debian's aapt2, run by exec-maven-plugin in generate-sources:
#   bash tools/aapt2-build.sh BASEDIR BUILDDIR
# Needs: aapt2 + android-framework-res (apt-get install aapt android-framework-res), unzip, awk, sort, join.
# In : BUILDDIR/aar/*.aar, BUILDDIR/aar-test/*.aar   (maven-dependency-plugin copy, flat list in the pom)
#      src/main/res, src/main/AndroidManifest.xml
#      src/main/java/<app package>/R.java            the committed R: only the id table (--stable-ids), not compiled
# Out: BUILDDIR/classes, BUILDDIR/test-classes     every AAR's classes.jar + libs/*.jar unpacked
#      BUILDDIR/generated-sources/aapt2-app-r/R.java  aapt2's R of the app package (compiled by javac)
#      BUILDDIR/generated-sources/aapt2-lib-r/        one R per AAR package, from the AAR's R.txt
#      BUILDDIR/resources.ap_                          read by Robolectric (test_config.properties)
set -euo pipefail
export LC_ALL=C
base=$(cd "$1" && pwd)
out=$(mkdir -p "$2" && cd "$2" && pwd)
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res
w=$out/aapt2
appgen=$out/generated-sources/aapt2-app-r
libgen=$out/generated-sources/aapt2-lib-r
rm -rf "$w" "$appgen" "$libgen"
mkdir -p "$w/aar" "$w/flat" "$appgen" "$libgen" "$out/classes" "$out/test-classes"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
committed_r=$base/src/main/java/${app_pkg//.//}/R.java

# 1. unpack the AARs; their classes go where javac and surefire look
for f in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=$w/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  case $f in */aar-test/*) cls=$out/test-classes ;; *) cls=$out/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$cls"; fi
  done
done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"  # the jars' only common file

# 2. framework-res.apk is API 29: drop the unpacked copies' -v30 and later qualifier folders
#    (material 1.6.0: values-v31, color-v31 name @android:color/system_*), then compile each res folder
find "$w"/aar/*/res -mindepth 1 -maxdepth 1 -type d | grep -E -- '-v(3[0-9]|[4-9][0-9])(-|$)' | xargs -r rm -rf
rargs=()
for d in "$w"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    n=$(basename "$d")
    aapt2 compile --dir "$d/res" -o "$w/flat/$n.zip"
    rargs+=(-R "$w/flat/$n.zip")
  fi
done
aapt2 compile --dir "$appres" -o "$w/flat/app.zip"

# 3. android:lStar (API 31, androidx.core >= 1.7) is missing from framework-res 29: a one-attribute
#    package "android" (id 0x01) gives it at its real id 0x0101064f, linked as a second -I
aapt2 compile --dir "$base/tools/framework-shim/res" -o "$w/shim.zip"
aapt2 link -x --manifest "$base/tools/framework-shim/AndroidManifest.xml" -o "$w/framework-shim.apk" "$w/shim.zip"

# 4. stable ids from the committed R: "public static int NAME = VALUE;" in "class TYPE" ->
#    "PKG:TYPE/NAME = 0x%08x". R field names have '_' where the resource name has '.', so the
#    dotted <style name="A.B"> names in the values files (app and AARs) are put back.
{ find "$appres" "$w"/aar/*/res -path '*/values*/*.xml' -print0 | xargs -0 -r cat; } \
  | grep -oE '<style name="[^"]*\.[^"]*"' | sed 's/.*name="//; s/"$//' | sort -u > "$w/dotted-styles.txt"
awk -v pkg="$app_pkg" '
  FNR == NR { f = $0; gsub(/\./, "_", f); dotted[f] = $0; next }
  /static final class [A-Za-z_]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t) }
  /public static int [A-Za-z0-9_]+ = -?[0-9]+;/ {
    n = $4; v = $6; sub(/;/, "", v)
    if (t == "style" && (n in dotted)) n = dotted[n]
    printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v
  }' "$w/dotted-styles.txt" "$committed_r" > "$w/stable-ids.txt"

# 5. link: app res last (-R: the last definition wins), AARs in file-name order before it
aapt2 link -I "$framework" -I "$w/framework-shim.apk" --manifest "$manifest" \
  --stable-ids "$w/stable-ids.txt" --auto-add-overlay "${rargs[@]}" -R "$w/flat/app.zip" \
  --java "$w/java" --output-text-symbols "$w/R.txt" -o "$out/resources.ap_"
mv "$w/java/${app_pkg//.//}/R.java" "$appgen/R.java"

# 6. the committed R against aapt2's: every resource that exists must have kept its committed id
awk '{ sub(/^[^:]*:/, ""); split($1, p, "/"); gsub(/\./, "_", p[2]); print p[1] "/" p[2], $3 }' "$w/stable-ids.txt" \
  | sort > "$w/want-fields.txt"
awk '$1 == "int" && $2 != "styleable" { print $2 "/" $3, $4 }' "$w/R.txt" | sort > "$w/got.txt"
join "$w/want-fields.txt" "$w/got.txt" | awk '$2 != $3 { sub("/", ".", $1); print "aapt2-build: R." $1 " is " $2 " in the committed R but aapt2 gave " $3; bad++ }
  END { exit bad > 0 }' >&2 || { echo "aapt2-build: ids differ from the committed R" >&2; exit 1; }
missing=$(join -v1 "$w/want-fields.txt" "$w/got.txt" | cut -d' ' -f1)
if [ -n "$missing" ]; then
  echo "aapt2-build: WARNING $(echo "$missing" | wc -l) fields of the committed R have no resource (aapt2 leaves their numbers unused; code that names them does not compile): $(echo $missing | cut -c1-400)"
fi

# 7. one R class per AAR package, holding just the symbols of that AAR's R.txt, with aapt2's values
for d in "$w"/aar/*/; do
  if [ -s "$d/R.txt" ]; then echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt"; fi
done > "$w/lib-rtxt.txt"
awk -v out="$libgen" -v all="$w/R.txt" -v list="$w/lib-rtxt.txt" '
  function val(k) { return (k in v) ? v[k] : "" }
  BEGIN {
    while ((getline l < all) > 0) { split(l, a, " "); k = a[1] " " a[2] " " a[3]; s = l; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", s); v[k] = s }
    while ((getline l < list) > 0) {
      split(l, a, " "); p = a[1]; f = a[2]
      if (!(p in pk)) { pk[p] = 1; np++; pkgs[np] = p }
      while ((getline m < f) > 0) {
        split(m, b, " "); k = b[1] " " b[2] " " b[3]
        if ((p SUBSEP k) in seen) continue
        seen[p SUBSEP k] = 1
        x = val(k)
        if (x == "") { missing++; x = (b[1] == "int[]") ? "{ }" : "0" }
        if (!((p SUBSEP b[2]) in ty)) { ty[p SUBSEP b[2]] = 1; types[p] = types[p] " " b[2] }
        body[p SUBSEP b[2]] = body[p SUBSEP b[2]] "    public static final " b[1] " " b[3] " = " x ";\n"
      }
      close(f)
    }
    for (i = 1; i <= np; i++) {
      p = pkgs[i]; dir = p; gsub(/\./, "/", dir); dir = out "/" dir
      system("mkdir -p " dir); file = dir "/R.java"
      printf "package %s;\n\npublic final class R {\n", p > file
      nt = split(types[p], tl, " ")
      for (j = 1; j <= nt; j++) printf "  public static final class %s {\n%s  }\n", tl[j], body[p SUBSEP tl[j]] > file
      print "}" > file; close(file)
    }
    printf "aapt2-build: %d library R classes (%d R.txt symbols not linked, written as 0)\n", np, missing
  }' < /dev/null
echo "aapt2-build: $(wc -l < "$w/stable-ids.txt") stable ids, $((${#rargs[@]} / 2)) compiled AAR res folders, $out/resources.ap_"
