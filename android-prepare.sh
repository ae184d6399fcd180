#!/usr/bin/env bash
# Run by pom.xml in generate-sources: puts the classes of Capacitor's AAR dependencies on the class
# paths, makes the R classes and the resource table with aapt, and builds the native-key stand-in.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/generated-sources/aapt $t/native $t/assets
res=(-S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    case $name in monitor-*|espresso-idling-resource-*) out=$t/test-classes ;; esac
    dir=$t/aar-res/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$dir/res" ]; then
        values=$dir/res/values/values.xml
        # aapt 1 knows neither <id name=""/> nor API 31's android:lStar
        if [ -f "$values" ]; then
            sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$values"
        fi
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
cp $cap/assets/* src/test/assets/* $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    --custom-package com.getcapacitor.android "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.brisarel.app.plugins.welbedex
PROPS
# the library name that NativeLib.kt loads
lib=$(sed -n 's/.*System.loadLibrary("\(.*\)").*/\1/p' src/main/java/com/welbedex/sdk/api/NativeLib.kt)
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" stubs/native/keys.c -o "$t/native/lib$lib.so"
