#!/usr/bin/env bash
# Maven's step for what it can't do with Android code (run by exec-maven-plugin in the initialize phase):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes in target/classes,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/quotr-res.apk (with
# Capacitor's assets), generates the R classes of Capacitor and the AARs (none for com.lanvetix.app, whose
# R.java is in src), and points Robolectric at the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
rm -rf target/aar "$out"
mkdir -p target/aar target/classes "$out" target/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    find "$dir" -name '*.jar' -exec unzip -qo {} -d target/classes \;
    if [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id"> where some AARs write <id>.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" -J "$out" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/quotr-res.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/quotr-res.apk
android_custom_package=com.lanvetix.app
PROPERTIES
