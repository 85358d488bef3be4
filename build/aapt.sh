#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies left in target/aars, puts its classes into target/classes,
# and makes R.java (for the app and each library package) and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/generated-test-resources/com/android/tools
fwattrs=$T/framework-attrs.txt
[ -s $fwattrs ] || aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > $fwattrs
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$d/res" ]; then
      # Debian's aapt rejects <id name="x"/>; API 29's framework lacks newer attrs such as android:lStar
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      for f in $(grep -rlo 'name="android:[A-Za-z_]*"' "$d/res/values"* 2>/dev/null || true); do
        for x in $(grep -o '<attr name="android:[A-Za-z_]*"\s*/>' "$f" | sed 's/.*android:\([A-Za-z_]*\).*/\1/' | sort -u); do
          grep -qx "$x" $fwattrs || sed -i "s/<attr name=\"android:$x\"\s*\/>/<attr name=\"android_$x\" format=\"float\"\/>/g" "$f"
        done
      done
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -0 tflite -I $FW \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lt.padhelper
P
