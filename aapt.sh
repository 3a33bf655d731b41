#!/bin/sh
# Run by mvn at generate-sources, after the dependency plugin copied every AAR to target/aar/<scope>/.
# Compiles the app's res/ together with each AAR's res/ (Debian's aapt) into target/app.ap_, which
# Robolectric loads; writes R.java with the same ids for app.real.flashlight and each AAR's package; and
# unzips each AAR's classes.jar into target/classes (test-scoped AARs: target/test-classes).
set -e
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
S= P=
for a in target/aar/*/*.aar; do
  d=${a%.aar}/ && unzip -qo $a -d $d
  case $a in */test/*) unzip -qo ${d}classes.jar -d target/test-classes; continue;; esac
  unzip -qo ${d}classes.jar -d target/classes
  [ -d ${d}res ] && S="$S -S ${d}res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml)"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I $FW \
  --extra-packages ${P#:} -J target/generated-sources/r -F target/app.ap_
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/target/app.ap_\n' \
  "$PWD" "$PWD" > target/test-classes/com/android/tools/test_config.properties
