#!/usr/bin/env bash
# Unpacks the AARs and the ViewPagerIndicator apklib copied to target/aar, puts their classes on the
# class path (target/classes), and runs aapt over the app's and the libraries' resources to make R
# and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/apklib" "$target/test-classes/com/android/tools"

res_args=()
packages="fi.fenravo.kit.sanomakit_fue_v2:fi.fenravo.kit.sanomakit_controlcenter"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# ViewPagerIndicator: its sources and resources (its bundled support-v4 jar is left out)
apklib=$target/aar/viewpagerindicator.apklib
dir=$target/aar-unpacked/viewpagerindicator
if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$apklib" 'src/*' 'res/*' -d "$dir"
fi
cp -r "$dir/src/." "$target/generated-sources/apklib/"
# newer LinearLayout has this method as protected; a private one no longer compiles
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$target/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
rm -rf "$target/classes/META-INF"
res_args+=(-S "$dir/res")
packages="$packages:com.viewpagerindicator"

mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
