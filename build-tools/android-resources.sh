#!/usr/bin/env bash
# Build step (generate-sources): unpacks the aar dependencies onto the class path, compiles the library's
# resources with the aar resources through Debian's aapt into R classes, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/test-aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/test-aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aars that only the tests use (Robolectric's androidx.test) go on the test class path alone.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  dir="$T/test-aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/test-classes"
done

# aapt v1 reads neither API 31+ folders nor a few aapt2-only forms: rewrite them in the unpacked copies.
find "$T"/aar/*/res -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
find "$T"/aar/*/res -path '*/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find "$T"/aar/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
# <macro name="m">v</macro>: put each value where @macro/m is used, then drop the macros.
{ grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$T"/aar/*/res || true; } | sort -u | while IFS= read -r line; do
  m=$(sed -E 's#<macro name="([^"]+)">.*#\1#' <<<"$line")
  v=$(sed -E 's#<macro name="[^"]+">([^<]*)</macro>#\1#' <<<"$line")
  { grep -rlE "@macro/$m[\"<]" "$T"/aar/*/res || true; } | xargs -r sed -i -E "s#@macro/$m([\"<])#${v//&/\\&}\\1#g"
done
{ grep -rl '<macro ' "$T"/aar/*/res || true; } | xargs -r sed -i '/<macro /d'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${overlays[@]}" -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Javadoc in the generated R files only slows javac.
find "$T/generated-sources/r" -name R.java -exec sed -i '/^ *\/\*\*/,/\*\//d' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=so.plotline.insights
PROPS
