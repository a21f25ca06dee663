#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class paths and links the app's and the AARs' resources
# with Debian's aapt2, so that Robolectric can load the app (see shared/android-build-notes.md).
# Usage: android-resources.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" && mkdir -p "$work/res" "$work/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

packages=()
for file in "$target"/aar/test/*.aar; do
    name=$(basename "$file" .aar)
    aar=$work/aar/$name
    unzip -qo "$file" -d "$aar"
    # Test-only AARs go on the test class path; the app's own libraries on the main one.
    dest=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && dest=$target/classes
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # android:lStar is API 31; the API 29 framework-res.apk does not know it.
        { grep -rl 'lStar' "$aar/res" || true; } | xargs -r sed -i '/lStar/d'
        aapt2 compile --dir "$aar/res" -o "$work/res/$name.zip"
    fi
    [ -n "$package" ] && packages+=("$package")
done

aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"

# The committed R.java keeps its ids: turn it into aapt2's stable-ids list.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
       print "dev.eltator.huaweitriplogger:" type "/" name " = " substr($6, 1, length($6) - 1) }' \
    "$root/src/main/java/dev/eltator/huaweitriplogger/R.java" > "$work/stable-ids.txt"

libs=()
for zip in "$work"/res/*.zip; do libs+=(-R "$zip"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'dev.eltator.huaweitriplogger' | paste -sd: -)
aapt2 link --auto-add-overlay -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
    --stable-ids "$work/stable-ids.txt" -o "$work/resources.apk" --java "$work/r" \
    --extra-packages "$extra" "${libs[@]}" "$work/app.zip"

# R.java of the app's own package is committed; the libraries' R classes are generated.
rm -rf "$target/generated-sources/r" && mv "$work/r" "$target/generated-sources/r"
rm -f "$target/generated-sources/r/dev/eltator/huaweitriplogger/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=dev.eltator.huaweitriplogger
PROPS
