#!/usr/bin/env bash
# Does what Gradle's Android plugin would for this Maven build: fetches Capacitor's source from npm,
# puts the AARs' classes on the class paths and links all resources into the apk Robolectric loads,
# with R.java for Capacitor and each AAR (the app's own R.java is checked in).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci
capacitor=node_modules/@capacitor/android/capacitor/src/main
target=target
mkdir -p $target/classes $target/test-classes $target/generated-sources/r
resources=(-S src/main/res -S $capacitor/res)
packages=
for aar in $target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-scope AARs (androidx.test:monitor) go to the test classes only.
    out=$target/test-classes
    [ -e $target/aar/main/$name.aar ] && out=$target/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" '*.class' -d $out
    if [ $out = $target/classes ] && [ -d "$dir/res" ]; then
        # aapt v1 refuses the <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        resources+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A $capacitor/assets \
    -m -F $target/resources.apk -J $target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages ${packages#:}
