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
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ ! -d "$dir/res" ]; then continue; fi
    res+=(-S "$dir/res")
    # Debian's aapt knows ids declared only as <item type="id">, and its framework (Android 10) lacks
    # android:lStar; R gets that index from the library's own lStar below.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
cp -r $cap/assets/. src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F $out/resources.ap_
find target/generated-sources/r -name R.java -exec sed -i \
    's|\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)|&\n\1android_lStar\2|' {} +
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.dortatec.httpdns
END
