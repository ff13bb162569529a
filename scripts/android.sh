#!/usr/bin/env bash
# Build step run by Maven (generate-sources) in place of Gradle's Android plugin: puts the AARs'
# classes on the class path, packs the resources and assets with Debian's aapt v1 into the file
# Robolectric loads, and writes the sources Gradle would generate (library R classes, BuildConfig).
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/android
rm -rf "$GEN" "$T/aar-x" "$T/assets"
mkdir -p "$GEN/com/galtelio/app" "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/assets"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] || continue   # a Kotlin multiplatform redirect, no code
  # exit 11: nothing matched
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes" || [ $? = 11 ]
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor this aapt2-only value.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
      -e '/windowLayoutInDisplayCutoutMode">always</d' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then pkgs+=:$pkg; fi
done

aapt package -f -x -M stubs/framework-attrs/AndroidManifest.xml -S stubs/framework-attrs/res \
  -I "$FW" -F "$T/framework-attrs.apk"
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f --auto-add-overlay --non-constant-id -m -J "$GEN" -M src/main/AndroidManifest.xml \
  -I "$FW" -I "$T/framework-attrs.apk" "${res[@]}" -A "$T/assets" --extra-packages "$pkgs" \
  -F "$T/app.ap_" 2> >(grep -v 'ResourceType W' >&2)
# The committed R.java stays the app's R.
rm "$GEN/com/galtelio/app/R.java"

cat > "$GEN/com/galtelio/app/BuildConfig.java" <<JAVA
/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.galtelio.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("${APP_DEBUG:-true}");
}
JAVA

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.galtelio.app
PROPS
