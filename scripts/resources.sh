#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied to target/aars: puts each
# AAR's classes on the class path (target/classes, or target/test-classes for test-only ones),
# runs Debian's aapt over the app's res/ and the AARs' res/ (R.java into
# target/generated-sources/r, compiled resources into target/resources.ap_) and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
    n=$(basename "$a" .aar)
    d=$t/aar/$n
    unzip -qo "$a" -d "$d"
    case $n in
        *.monitor-*|*.espresso-*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$out"
    fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valrario.tools\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
