# Does the Android part of the build that Maven can't: unpacks the AARs' classes, links all resources
# with aapt, compiles the R classes and tells Robolectric where the resources are.
set -e
cd target
mkdir -p aar r classes/com/android/tools
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt p -fm --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=target/app.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' \
  > classes/com/android/tools/test_config.properties
