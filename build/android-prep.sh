#!/bin/bash
# Explodes the .aar files copied by maven-dependency-plugin, puts their classes on the
# classpath (target/classes), runs Debian's aapt over app + library resources, and writes
# Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"; TARGET="$2"; PKG="$3"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

EXPL="$TARGET/aars-exploded"; GEN="$TARGET/generated-sources/r"; ANDROID="$TARGET/android"
TESTRES="$TARGET/generated-test-resources/android/com/android/tools"
rm -rf "$EXPL" "$GEN" "$ANDROID"; mkdir -p "$EXPL" "$GEN" "$ANDROID/assets" "$TESTRES" "$TARGET/classes"

RES_ARGS=(); EXTRA_PKGS=()
# App resources are copied: aapt v1 cannot resolve a forward reference "@id/x" to an id that is
# only declared later with "@+id/x" (aapt2 can), so every "@id/" becomes "@+id/".
APPRES="$ANDROID/res"; cp -r "$BASE/src/main/res" "$APPRES"
find "$APPRES" -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
for aar in "$TARGET"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$EXPL/$name"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  # library classes -> target/classes (on compile and test classpath)
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$TARGET/classes" -x 'META-INF/*' 2>/dev/null || true; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$TARGET/classes" -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects re-declaring the format of a framework attr inside a styleable
    # (<attr format="float" name="android:alpha"/>, constraintlayout 2.x); aapt2 ignores it.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && EXTRA_PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${EXTRA_PKGS[*]}")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$APPRES" "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$ANDROID/resources.ap_"
set +x
cp "$BASE/src/main/AndroidManifest.xml" "$ANDROID/AndroidManifest.xml"
cat > "$TESTRES/test_config.properties" <<PROPS
android_merged_manifest=$ANDROID/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ANDROID/assets
android_resource_apk=$ANDROID/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: ${#RES_ARGS[@]} res args, packages: $EXTRA"
