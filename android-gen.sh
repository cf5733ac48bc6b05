#!/bin/bash
# Android part of the Maven build: unpacks the AARs' classes, compiles the AIDL interface and
# makes R plus the resource apk that Robolectric loads (see README).
set -e
T=target
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $GEN $T/classes $T/test-classes $T/aar-res
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        weatherlib*) dest=$T/classes ;;
        *) dest=$T/test-classes ;;
    esac
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" -d "$T/aar-res/$name"
    [ -f "$T/aar-res/$name/classes.jar" ] && unzip -qo "$T/aar-res/$name/classes.jar" -d "$dest"
done
for f in src/main/aidl/common/*.aidl; do
    aidl --lang=java -Isrc/main/aidl -o$GEN "$f"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-res/weatherlib-1.6.0/res \
    -A src/main/assets -I $FRAMEWORK \
    --extra-packages app.theme:com.survivingwithandroid.weather.lib \
    -J $GEN -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.theme.poplar.bloody.horror.weather
PROPS
