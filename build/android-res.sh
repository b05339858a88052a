#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in `initialize`, after
# maven-dependency-plugin copied the resolved AARs to target/aar):
#  1. unpacks each AAR and puts its classes.jar and libs/*.jar into target/classes;
#  2. compiles the AARs' res/ and src/main/res with aapt2 and links them against Debian's
#     framework-res.apk into target/resources.ap_, writing R.java for the app and every library;
#  3. writes com/android/tools/test_config.properties so Robolectric finds manifest and resources.
set -euo pipefail
target=$1
base=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
mkdir -p "$work/aar" "$work/flat" "$target/classes" "$target/generated-sources/r"

packages=()
lib_flats=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # framework-res.apk is Android 10's: it lacks the API 31 attribute that androidx.core's
    # ColorStateListItem styleable names, so that one entry is left out of the link.
    [ -d "$dir/res/values" ] && sed -i '/<attr name="android:lStar"\/>/d' "$dir"/res/values/values.xml
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$work/flat/$name.zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    lib_flats+=(-R "$flat")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
rm -rf "$target/generated-sources/r"/*
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_" \
  "${lib_flats[@]}" -R "$work/app.zip"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=world.invibe.ximera
PROPS
