#!/bin/bash
# Android part of the Maven build (run by maven-antrun-plugin at generate-sources):
# unpacks the AARs Maven copied to target/aars, runs aapt for the free and the plus app
# (R classes and resource apks), writes Robolectric's test configs and builds the native helpers.
set -euo pipefail
FRAMEWORK_RES=$1
NATIVE_DIR=$2
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r "$NATIVE_DIR"

packages=org.dalvavo.lib:org.dalvavo.plus
aar_res=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
    case $name in
        androidx.test*) classes=$T/test-classes ;;
        *) classes=$T/classes
           [ -d "$dir/res" ] && aar_res+=(-S "$dir/res")
           packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1) ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit 11: the jar held only META-INF
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; }
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${aar_res[@]}" \
    -A src/main/assets -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/free.ap_ --extra-packages "$packages"
# The plus overlay comes first: aapt takes the first match.
aapt package -f --auto-add-overlay -M src/plus/AndroidManifest.xml -S src/plus/res -S src/main/res "${aar_res[@]}" \
    -A src/main/assets -I "$FRAMEWORK_RES" -F $T/plus.ap_

base=$(pwd)
for app in free plus; do
    manifest=src/main/AndroidManifest.xml; package=org.dalvavo; config=test_config.properties
    [ $app = plus ] && { manifest=src/plus/AndroidManifest.xml; package=org.dalvavo.plus; config=plus_test_config.properties; }
    cat > $T/test-classes/com/android/tools/$config <<PROPS
android_merged_manifest=$base/$manifest
android_resource_apk=$base/$T/$app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$package
PROPS
done

if [ -d src/main/jni ]; then
    JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" src/main/jni/*.c \
        -o "$NATIVE_DIR/libnativehelpers.so" -lGLESv1_CM -lm
fi
