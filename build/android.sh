#!/bin/bash
# Does for Maven what Android's Gradle plugin would: puts the AARs' classes on the class path and
# makes the R classes and packaged resources (Debian's aapt) that Robolectric loads.
set -e
out=target/android
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $out target/generated-sources/r
mkdir -p $out/assets target/classes/com/android/tools target/generated-sources/r
res=(-S $cap/res)
packages=(com.getcapacitor.android)
for aar in target/aar/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
cp -r $cap/assets/. src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F $out/resources.ap_
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.dortatec.httpdns
END
