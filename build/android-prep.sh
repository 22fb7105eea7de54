#!/bin/sh
# Runs in the build folder (Maven generate-sources). Args: manifest res-dir assets-dir framework-res.apk
#  1. every AAR's classes.jar -> classes/ (main AARs) or test-classes/ (test-only AARs)
#  2. AARs that declare resources (R.txt) -> aapt overlays + --extra-packages, so androidx.core.R etc. exist
#  3. aapt: generated-sources/r/**/R.java and resources.ap_ (resources.arsc, binary manifest, assets)
set -e
exec </dev/null
MANIFEST=$1 RES=$2 ASSETS=$3 FRAMEWORK=$4
mkdir -p generated-sources/r aar/res
LIB_S="" LIB_P=""
for a in aar/*/*.aar; do
  [ -e "$a" ] || continue
  out=$(basename "$(dirname "$a")")
  mkdir -p "$out"
  unzip -p "$a" classes.jar > "$a.jar"
  unzip -qo "$a.jar" -d "$out"
  if [ "$out" = classes ] && unzip -p "$a" R.txt 2>/dev/null | grep -q .; then
    n=$(basename "$a" .aar)
    rm -rf "aar/res/$n"; unzip -qo "$a" 'res/*' -d "aar/res/$n"
    # Debian's aapt is aapt1 and its framework-res.apk is API 29: drop newer android: attributes
    # and turn aapt2's <id name=".."/> into <item type="id" name=".."/>
    find "aar/res/$n" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    LIB_S="$LIB_S -S aar/res/$n/res"
    LIB_P="$LIB_P${LIB_P:+:}$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
  fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$MANIFEST" -S "$RES" $LIB_S \
  ${LIB_P:+--extra-packages $LIB_P} -A "$ASSETS" -I "$FRAMEWORK" -F resources.ap_
