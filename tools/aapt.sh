#!/usr/bin/env bash
# 1) unpacks target/aar-files/{main,test}/*.aar into target/{aars,test-aars}/<name>/
# 2) runs aapt once over the app's res + every main AAR's res:
#    -> $OUT/generated-sources/r/**/R.java (app package + an R for each AAR package, same ids)
#    -> $OUT/resources.ap_ (binary resources + compiled manifest, read by Robolectric)
set -euo pipefail
: "${JAR:=jar}" "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:=.}" "${OUT:=$BASEDIR/target}"
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "need: apt-get install -y aapt android-framework-res (as .ci/run does)" >&2; exit 1; }
unpack() { # $1=aar-files dir $2=dest dir
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    f=$(readlink -f "$f"); d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
  done
}
# aapt (v1) cannot parse what AAPT2-era AARs contain:
#  - <id name="x"/>  -> <item type="id" name="x"/>
#  - android:lStar (API 31) is not in the API 29 framework-res.apk -> drop it from declare-styleable
fix_res() {
  find "$1" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d'
}
unpack "$OUT/aar-files/main" "$OUT/aars"
unpack "$OUT/aar-files/test" "$OUT/test-aars"
fix_res "$OUT/aars"
args=() pkgs=()
for d in "$OUT"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "${d%/}/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
set +x
