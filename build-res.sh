#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin copied every AAR to $1/aars/.
# 1. Unzips each AAR and puts its classes.jar (and libs/*.jar) into $1/classes, so that the compile and test
#    class paths see them (Maven itself puts no AAR on a class path).
# 2. Runs Debian's aapt (v1): R.java for the app and for every library package that has resources, and the
#    resource apk $1/resources.ap_ that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=() pkgs=()
for aar in "$target"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qq -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$target/classes" || [ $? -eq 1 ]; fi  # 1 = warning only
  done
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
