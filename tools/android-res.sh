#!/bin/bash
# Called by pom.xml (exec-maven-plugin, phase process-sources) after maven-dependency-plugin has copied
# the AAR dependencies to target/aar/main (compile+runtime scope) and target/aar/test (test scope).
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#  2. links the app's and the AARs' resources with aapt into target/robolectric/resources.ap_
#     and compiles the generated R classes (app package + every AAR package that has resources),
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
# Needs: unzip, javac, and Debian's aapt + android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
base=$1
out=$2
pkg=com.veltera.danskan
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aar/unpacked
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "android-res.sh: needs apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$out/robolectric" "$out/generated-sources/r"

res=()
pkgs=()
# application entries (activities...) of test AARs (e.g. ui-test-manifest's ComponentActivity) and of
# src/test/AndroidManifest.xml are merged into the manifest Robolectric reads
manifest=$out/robolectric/AndroidManifest.xml
entries=$out/robolectric/test-entries.xml
app_entries() { awk '/<application[^>]*\/>/{next} /<\/application>/{f=0} f; /<application[^>]*>/{f=1}' "$1"; }
: > "$entries"
if [ -f "$base/src/test/AndroidManifest.xml" ]; then app_entries "$base/src/test/AndroidManifest.xml" >> "$entries"; fi
for scope in main test; do
  dest=$out/classes
  [ "$scope" = test ] && dest=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt is aapt1 and links against framework-res of API 29: rewrite aapt2's <id name=../>
      # and drop styleable entries of the newer android:lStar attribute.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$d/res")
    fi
    if [ "$scope" = test ]; then app_entries "$d/AndroidManifest.xml" >> "$entries"; fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# framework-res of API 29 predates the microphone foreground-service type (API 30): the manifest
# Robolectric reads goes without the attribute.
awk -v f="$entries" '/<\/application>/{while ((getline l < f) > 0) print l} {print}' "$base/src/main/AndroidManifest.xml" |
  sed 's/ android:foregroundServiceType="[^"]*"//' > "$manifest"
appres=()
[ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && appres+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${appres[@]}" "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -m -J "$out/generated-sources/r" -F "$out/robolectric/resources.ap_"
find "$out/generated-sources/r" -name R.java > "$out/generated-sources/r.list"
javac -nowarn -d "$out/classes" "@$out/generated-sources/r.list"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/robolectric/resources.ap_
android_custom_package=$pkg
EOF
