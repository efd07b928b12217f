#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aars, links their resources and the app's with aapt, and merges their classes and the R
# classes into target/aar-classes.jar for kotlinc and surefire; writes Robolectric's test config.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/gen" "$t/aar-classes"
mkdir -p "$t/aar" "$t/gen" "$t/aar-classes" "$t/assets" "$t/test-classes/com/android/tools"
first=(); rest=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$t/aar-classes"
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  case "$d" in
    # their values clash with androidx's; their layouts name android.support classes and must win
    *appcompat-v7*|*support-compat*) rm -rf "$d"/res/values*; first+=(-S "$d/res") ;;
    *) rest+=(-S "$d/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${first[@]}" "${rest[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn --release 8 -d "$t/aar-classes" $(find "$t/gen" -name R.java)
jar cf "$t/aar-classes.jar" -C "$t/aar-classes" .
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.zenritro.rofrost
CONF
