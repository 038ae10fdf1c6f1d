#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-res.sh <basedir> <build dir> <app package>
# Inputs : target/aars-compile.txt, target/aars-test.txt (written by dependency:build-classpath)
# Outputs: AAR classes unpacked into target/classes (compile AARs) and target/test-classes (test AARs),
#          R.java for the app package and every package whose classes reference <pkg>.R
#          (target/generated-sources/aapt), the binary resource apk target/android/resources.ap_,
#          and target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk

# --- tools: Debian's aapt (Android 10) and framework-res.apk (API 29) ---------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "[android-res] installing aapt + android-framework-res with apt-get"
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi

A=$T/android                     # work dir
GEN=$T/generated-sources/aapt    # R.java
rm -rf "$A" "$GEN"
mkdir -p "$A/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=()       # -S dirs, app first, then libraries in Maven resolution order (= priority order)
JARS_MAIN=(); JARS_TEST=()
n=0
for scope in compile test; do
  list=$T/aars-$scope.txt
  [ -s "$list" ] || continue
  IFS=: read -r -a aars < "$list" || true   # file has no trailing newline
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n+1))
    d=$A/aar/$(printf '%03d' $n)-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      if [ $scope = compile ]; then JARS_MAIN+=("$j"); else JARS_TEST+=("$j"); fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then mkdir -p "$A/assets"; cp -r "$d/assets/." "$A/assets/"; fi
  done
done

# --- make aapt2-era AAR resources acceptable to aapt 1 ------------------------------------------
# stand-ins' own resources (stubs/res), copied so the fix-up never edits the source tree
mkdir -p "$A/stubs-res"; [ -d "$BASE/stubs/res" ] && cp -r "$BASE/stubs/res/." "$A/stubs-res/"
java "$BASE/scripts/AarResFix.java" "$A/ids-res/values/ids.xml" "$BASE/src/main/res" "$A/stubs-res" "$A"/aar/*/res

# --- library classes onto the class path: unpack into target/classes / target/test-classes -------
for j in "${JARS_MAIN[@]}"; do unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
for j in ${JARS_TEST[@]+"${JARS_TEST[@]}"}; do unzip -q -o "$j" -d "$T/test-classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done

# --- which packages need an R class? every <pkg>/R$<type> referenced from library bytecode --------
PKGS=$( for j in "${JARS_MAIN[@]}" ${JARS_TEST[@]+"${JARS_TEST[@]}"}; do unzip -p "$j" '*.class' 2>/dev/null; done \
        | LC_ALL=C grep -aoE '[A-Za-z0-9_/]+/R\$(anim|animator|array|attr|bool|color|dimen|drawable|font|fraction|id|integer|interpolator|layout|menu|mipmap|navigation|plurals|raw|string|style|styleable|transition|xml)' \
        | sed -E 's#^L##; s#/R\$[a-z]+$##' | grep -v '^android$' | tr '/' '.' | grep -E '^[a-z]' | sort -u | grep -vx "$APP_PKG" | paste -sd: - )
PKGS=$PKGS:com.hbb20.gthumbnaillibrary   # the GThumb stand-in's R (stubs/res)
echo "$PKGS" | tr ':' '\n' > "$A/r-packages.txt"

# --- assets dir (Robolectric wants one) ---------------------------------------------------------
mkdir -p "$A/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"

# --- aapt: one call -> R.java for app + extra packages, and the binary resource apk -------------
cp "$BASE/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"
AAPT=(aapt package -f -m --auto-add-overlay --no-version-vectors
      -M "$A/AndroidManifest.xml" -I "$FW"
      -S "$BASE/src/main/res" -S "$A/stubs-res" "${RES_ARGS[@]}" -S "$A/ids-res"
      -A "$A/assets"
      -J "$GEN" --extra-packages "$PKGS"
      -F "$A/resources.ap_")
printf '%q ' "${AAPT[@]}" > "$A/aapt-command.txt"
"${AAPT[@]}" > "$A/aapt.log" 2>&1 || { cat "$A/aapt.log" >&2; echo "[android-res] aapt failed" >&2; exit 1; }

# --- Robolectric (binary resources mode) reads this from the test class path ---------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_merged_assets=$A/assets
android_custom_package=$APP_PKG
EOF
echo "[android-res] $n AARs, $(echo "$PKGS" | tr ':' '\n' | grep -c .) library R packages, apk $(du -h "$A/resources.ap_" | cut -f1)"
