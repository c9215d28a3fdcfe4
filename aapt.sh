#!/bin/bash
# Makes R for the app package, the library code, ActionBarSherlock and ViewPagerIndicator, and the
# resource package and test_config.properties that Robolectric reads.
set -e
cd "$(dirname "$0")"
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --debug-mode --auto-add-overlay \
  --extra-packages com.actionbarsherlock:com.viewpagerindicator:com.draratro.drbd.mobile.reader.librarycode \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/abs/res -S target/vpi/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
P
