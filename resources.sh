#!/bin/sh
# Unpacks the AARs that Maven copied (the classes of target/aar into target/classes, those of target/test-aar
# into target/test-classes) and compiles the app's resources with theirs, using Debian's aapt, into R sources
# and target/resources.ap_.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=""
for aar in aar/*.aar test-aar/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    classes=classes
    case "$aar" in test-aar/*) classes=test-classes ;; esac
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "../$dir/classes.jar"); fi
    if [ "$classes" = classes ] && [ -d "$dir/res" ]; then res="$res -S target/$dir/res"; fi
done
cd ..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.constraintlayout.widget \
    -F target/resources.ap_
