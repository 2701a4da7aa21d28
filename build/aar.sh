#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that Maven copied to target/aar:
# their classes go to target/classes (androidx.test's, which Robolectric needs, to
# target/aar-test-classes, on surefire's class path), their res/ is
# linked with the app's by aapt, which writes R for the app and for each library, and
# Robolectric's test_config.properties points at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/aar-test-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in androidx.test*) out="$T/aar-test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # play-services-basement's GoogleApiClient connects only through Google Play services
    # on a device; the stand-in in stubs/ takes its place.
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 'com/google/android/gms/common/api/GoogleApiClient*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.galvalor.mycreativediary
PROPS
