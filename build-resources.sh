#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar-deps and target/test-aars,
# puts their classes on the class paths, and builds R and the resources apk with Debian's aapt.
set -e
out=${1:-target}
framework_res=${2:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p src/main/assets "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for a in "$out"/aar-deps/*.aar "$out"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
done
res=(); pkgs=()
for d in "$out"/aar-deps/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]; fi  # 11: only META-INF
  done
  if [ -d "$d"res ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
for d in "$out"/test-aars/*/; do
  if [ -f "$d"classes.jar ]; then unzip -qo "$d"classes.jar -d "$out/test-classes" -x 'META-INF/*' || [ $? = 11 ]; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework_res" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
here=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_custom_package=com.miritix.kennyg
PROPS
