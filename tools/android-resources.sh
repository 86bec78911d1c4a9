#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources).
#   $1 project basedir   $2 project build dir (target)   $3 jar tool   $4 R package (android_custom_package)
# Reads target/aar-classpath.txt (written by dependency:build-classpath, AARs in Maven order), then:
#   - unpacks each AAR into target/aars/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#   - runs aapt v1 over src/main/res + every AAR's res/  ->  target/generated-sources/r/**/R.java
#                                                        ->  target/resources.ap_
#   - writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
basedir=$1 target=$2 jar=$3 pkg=$4
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars classes=$target/classes rgen=$target/generated-sources/r

rm -rf "$aars" "$rgen"
mkdir -p "$aars" "$classes" "$rgen"

res_args=(-S "$basedir/src/main/res")   # first -S wins: app resources override library ones
pkgs=()
IFS=':' read -r -a aar_files < "$target/aar-classpath.txt" || true
for aar in "${aar_files[@]}"; do
  [ -n "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && "$jar" xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && "$jar" xf "$j"); fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know AAPT2's <id name="x"/> shorthand in values files
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
rm -rf "$classes/META-INF/MANIFEST.MF"

extra=$(IFS=':'; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -m -J "$rgen" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
echo "android-resources: ${#aar_files[@]} AARs, R packages: $pkg:$extra"
