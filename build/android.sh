#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  - each AAR that Maven copied to target/aar is unpacked there, and its classes go into
#    target/classes;
#  - Debian's aapt links src/main/res with the AARs' res, writes R.java for com.sdk and each
#    library package, and the resource package (.ap_) that Robolectric loads, with the assets
#    (src/main/assets and the forms' APKs that aapt packs from src/main/forms);
#  - Debian's aidl turns src/main/aidl into Java (target/generated-sources/aidl);
#  - gcc builds each native stand-in stubs/native/<name>/*.c into target/native/lib<name>.so;
#  - Robolectric's test_config.properties points at that package and the manifest.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
classes=$target/classes
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt v1 takes ids only as <item type="id" .../>
        find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$aar/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
done
rm -rf "$classes/META-INF"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# The forms: aapt packs the layouts and drawables APKs from src/main/forms/<name>; they join the
# committed configuration files of src/main/assets in target/assets, which the app's package carries
# (AssetsUtils copies assets conffiles/ and cert/ to the terminal).
assets=$target/assets
rm -rf "$assets" && mkdir -p "$assets/conffiles"
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$assets/"; fi
for apk in layouts drawables; do
    aapt package -f -M "$root/src/main/forms/$apk/AndroidManifest.xml" -S "$root/src/main/forms/$apk/res" \
        -I "$framework" -F "$assets/conffiles/$apk.apk"
done

aapt package -f -m --auto-add-overlay \
    -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" \
    --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.sdk
PROPS

if [ -d "$root/src/main/aidl" ]; then
    mkdir -p "$target/generated-sources/aidl"
    find "$root/src/main/aidl" -name '*.aidl' -print0 |
        xargs -0 -r -n 1 aidl -I"$root/src/main/aidl" -o"$target/generated-sources/aidl"
fi

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for dir in "$root"/stubs/native/*/; do
    [ -d "$dir" ] || continue
    name=$(basename "$dir")
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$name.so" "$dir"*.c
done
