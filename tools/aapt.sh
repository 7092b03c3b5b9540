#!/usr/bin/env bash
# Unpacks the support library AARs that the pom copied (Maven puts no AAR on a class path): their
# classes join the app's and the tests' class folders, and their res/ folders are compiled with the
# app's by Debian's aapt into R classes with constant ids and into the resource apk that
# Robolectric reads. Arguments: the project folder, the build folder, Debian's framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
unpack() { # $1: the folder of .aar files, $2: the class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    fi
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
libraries=(); packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then libraries+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libraries[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_"
# Robolectric finds the manifest and the resource apk (with the assets) through this file.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valtavel.khaled.aljelel
PROPERTIES
