#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that maven-dependency-plugin
# copied to target/aar into target/classes, and has Debian's aapt make R (for the app and for every AAR
# that has resources) and target/resources.apk, the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aar-unpacked target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
   dir=target/aar-unpacked/$(basename "$aar" .aar)
   rm -rf "$dir"
   unzip -qo "$aar" -d "$dir"
   if [ -f "$dir/classes.jar" ]; then
      unzip -qqo "$dir/classes.jar" -d target/classes
   fi
   if [ -s "$dir/R.txt" ]; then
      if [ -d "$dir/res" ]; then
         res+=(-S "$dir/res")
      fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
   fi
done
aapt package -f -m --auto-add-overlay \
   -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
   --extra-packages "$(IFS=:; echo "${packages[*]}")" \
   -I /usr/share/android-framework-res/framework-res.apk \
   -J target/generated-sources/r -F target/resources.apk
