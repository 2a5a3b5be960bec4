#!/bin/bash
# usage (from basedir, after copy-dependencies): tools/android-res.sh [GROUPID.ARTIFACTID of each AAR whose res is merged ...]
set -euo pipefail
T=target AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
RJAVA=src/main/java/com/telrilio/mymediapro/R.java APP_R=com/telrilio/mymediapro/R.java
unzip_to() { python3 -m zipfile -e "$1" "$2"; }   # no unzip binary needed

# 1. every AAR: explode it; classes.jar (+ libs/*.jar) -> target/classes, androidx.test -> target/test-classes
for dir in aar aar-test; do
  out=$T/classes; [ $dir = aar-test ] && out=$T/test-classes; mkdir -p $out
  for aar in $T/$dir/*.aar; do
    [ -f "$aar" ] || continue
    x=${aar%.aar}; rm -rf "$x"; unzip_to "$aar" "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$jar" ]; then unzip_to "$jar" $out; fi; done
  done
  rm -rf $out/META-INF
done

# 2. res/ and package name of the AARs whose resources are merged (their ids must be in R.java)
LIB_RES=() LIB_PKGS=()
for lib in "$@"; do
  LIB_RES+=("$T/aar/$lib/res")
  LIB_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$lib/AndroidManifest.xml" | head -1)")
done

# 3. public.xml pinning R.java's ids; 4. aapt packages target/resources.ap_ and writes R classes
rm -rf $T/generated-res $T/aapt-r
mkdir -p $T/generated-res/values $T/aapt-r $T/generated-sources/aapt
python3 tools/gen_public_xml.py $RJAVA $T/generated-res/values/public.xml src/main/res "${LIB_RES[@]}"
S=(-S $T/generated-res -S src/main/res); for r in "${LIB_RES[@]}"; do S+=(-S "$r"); done
EXTRA=$(IFS=:; echo "${LIB_PKGS[*]}")
$AAPT package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I "$FRAMEWORK_RES" \
  -J $T/aapt-r ${EXTRA:+--extra-packages "$EXTRA"} -F $T/resources.ap_

# 5. aapt's app R must equal the hand-written one (it is NOT compiled); keep the libraries' R
python3 tools/gen_public_xml.py --check $RJAVA $T/aapt-r/$APP_R
for p in "${LIB_PKGS[@]}"; do
  src=$T/aapt-r/${p//.//}/R.java dst=$T/generated-sources/aapt/${p//.//}/R.java
  mkdir -p "$(dirname "$dst")"; cmp -s "$src" "$dst" || cp "$src" "$dst"
done
echo "android-res: $T/resources.ap_ ready; library R classes: ${LIB_PKGS[*]:-none}"
