#!/usr/bin/env bash
# The part of an Android build that Maven has no plugin for, run by exec-maven-plugin
# in generate-sources (see android-build.md in the shared notes):
#  - each AAR that maven-dependency-plugin copied to target/aar/{main,test} is unpacked into its
#    own folder; its classes go into target/classes (main) or target/test-classes (test),
#  - aapt compiles src/main/res and the AARs' res against Debian's framework-res.apk into
#    target/resources.ap_ and writes the R classes into target/generated-sources/r,
#  - Robolectric is told where those resources are through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
# the project's other packages that import their own R
own_packages=com.garrobex.serialdevicemanager:com.garrobex.blelib

unpack() { # $1 = main|test, $2 = folder its classes go to
    local aar dir
    mkdir -p "$2"
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$1/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        rm -rf "$2/META-INF"
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=() packages=$own_packages
for dir in "$target/aar/main"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$packages" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF
