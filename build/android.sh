#!/usr/bin/env bash
# Build step run by Maven in generate-sources: extracts the AARs that target/aar holds, puts their
# classes on the class path (androidx.test's on the test class path), makes R and target/app.ap_
# with Debian's aapt, and writes the test config that Robolectric reads.
set -euo pipefail
target=$PWD/target
rm -rf "$target/aar-x"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
  rel=${aar#$target/aar/}
  dir=$target/aar-x/${rel//\//_}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  classes=$target/classes
  case "$rel" in androidx/test/*) classes=$target/test-classes;; esac
  for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$classes" && jar xf "$jarfile")
  done
  rm -rf "$classes/META-INF"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.minolin.usbwebcamera
PROPS
