#!/usr/bin/env bash
# Compiles an app module's resources with Debian's aapt (v1), as Maven's generate-sources step:
# unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into
# target/classes, res/ for aapt), makes R for the app and each AAR package, the resource APK,
# and the test_config.properties that Robolectric reads from the class path.
# Usage: android-res.sh MODULE_DIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
mod=$1 pkg=$2 framework=$3
t=$mod/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=() extra=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$t/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows no <id> tag
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$mod/src/main/assets" ] && assets=(-A "$mod/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$mod/src/main/AndroidManifest.xml" -S "$mod/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
