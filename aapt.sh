#!/usr/bin/env bash
# Links the app's resources with the AARs' (Debian's aapt, API-29 framework-res.apk), unpacks the
# AARs' classes into target/classes and compiles the generated R classes there.
set -euo pipefail
cd target
mkdir -p classes r
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
done
res=()
for dir in aar/*/res; do res+=(-S "$dir"); done
assets=()
[ -d ../src/main/assets ] && assets=(-A ../src/main/assets)
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
