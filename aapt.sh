# Run by Maven: unpacks the AARs, and links all resources with Debian's aapt into target/app.apk and target/gen.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d classes
    if [ -d $dir/res ]; then
        # aapt 1 doesn't know <id name="x"/>.
        find $dir/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        res+=(-S $dir/res)
        packages+=:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
    fi
done
mkdir -p gen classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J gen -F app.apk
rm gen/cool/wel/pocketbeacon/R.java # the committed R stays
printf 'android_resource_apk=target/app.apk\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' > classes/com/android/tools/test_config.properties
