#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths and makes R
# and the resource apk with Debian's aapt; writes Robolectric's test_config.properties.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
aar=$target/aar
mkdir -p "$aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$aar/assets"

unpack() { # aar file, class folder
  local dir=$aar/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$dir"
}

res_args=() packages=()
for file in "$target"/aars/main/*.aar; do
  dir=$(unpack "$file" "$target/classes")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$aar/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for file in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$file")" ] || unpack "$file" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$aar/assets" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=id.fb.video.downloader
PROPS
