#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml before compiling:
#  - unpack the support library AARs (copied by the dependency plugin) and put each classes.jar
#    on the class path: main AARs into target/classes, test-only AARs into target/test-classes;
#  - make R (with the AARs' resources and packages) and the resource APK with Debian's aapt;
#  - make IFMService from src/main/aidl with Debian's aidl;
#  - build the stand-in libqcomfm_jni.so from stubs/jni with gcc;
#  - hand the resource APK to Robolectric through com/android/tools/test_config.properties.
# Usage: android-build.sh PROJECT_DIR TARGET_DIR
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar destination-of-classes
    local dir=$target/aars/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$2"
    fi
}

res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/aar-main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aars/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
for aar in "$target"/aar-test/*.aar; do
    [ -f "$target/aar-main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

aidl -I"$base/src/main/aidl" -o"$target/generated-sources/aidl" \
    "$base/src/main/aidl/com/ralsalia/fmradio/service/IFMService.aidl"

mkdir -p "$target/native"
gcc -shared -fPIC -o "$target/native/libqcomfm_jni.so" "$base/stubs/jni/qcomfm_jni.c"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralsalia.fmradio
PROPS
