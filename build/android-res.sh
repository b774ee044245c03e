#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), after the AARs are copied to
# target/aars: puts each AAR's classes on the class path (target/classes), links the app's and
# the libraries' resources in one aapt run (library R sources to target/generated-sources/aapt,
# resource table to target/app.ap_) and points Robolectric at them.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes/com/android/tools" "$T/generated-sources/aapt"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/app.ap_"
# The app's own R is the hand-written src/main/java/cn/meltalin/zhexi/R.java.
rm "$T/generated-sources/aapt/cn/meltalin/zhexi/R.java"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.meltalin.zhexi
PROPS
