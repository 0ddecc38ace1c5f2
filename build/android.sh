#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/ into what javac and Robolectric need:
# their classes into target/classes, R.java for the app and every library from one aapt run,
# the resources apk with the page's assets (jQuery from its webjar), and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/aar-classes $t/assets $t/generated-sources/r $t/android/com/android/tools

res_args=() packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  case $aar in
    $t/aar-test/*) classes=$t/aar-classes ;;
    *) classes=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r src/main/assets/. $t/assets/
unzip -q -o -j $t/webjars/jquery-*.jar 'META-INF/resources/webjars/jquery/*/jquery.min.js' -d $t/assets/htdocs

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  -A $t/assets -J $t/generated-sources/r -F $t/android/resources.apk

cat > $t/android/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.apk
android_custom_package=de.branetia.mymuell
PROPS
