#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar (their classes into target/classes,
# their resources for aapt), makes R and the resource table with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$target/classes"
    fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=()
if [ -d src/main/assets ]; then
  assets=(-A src/main/assets)
fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=com.mivorio.dev614087.app992430
PROPS
