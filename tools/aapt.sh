#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts each unpacked AAR's classes on the class path,
# makes R for the app and every library with resources, the resource package Robolectric reads,
# and Robolectric's test_config.properties with this checkout's paths.
set -euo pipefail
fw=$1
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aar/*.aar; do
  d=${f%.aar}
  # this aapt knows ids declared as <item type="id">, not as <id>
  [ -d "$d" ] || { unzip -qo "$f" -d "$d" && sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' "$d"/res/values/values.xml 2>/dev/null || true; }
  out=$t/classes
  case $d in */monitor-*|*/espresso-*) out=$t/test-classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.sytarix.tuktuk
PROPS
