#!/usr/bin/env bash
# 1) unpacks every AAR copied by maven-dependency-plugin into target/aars/{main,test}/<name>/
# 2) runs Debian's aapt (v1) over src/main/res plus each main AAR's res: writes
#    target/resources.ap_ (for Robolectric) and R.java for the app package, for the
#    extra app packages given as $3, and for every AAR package that has resources.
# usage: android-res.sh <basedir> <builddir> <extra packages, colon separated>
set -euo pipefail
base=$1; build=$2; extra=${3:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar

shopt -s nullglob
for kind in main test; do
  rm -rf "$build/aars/$kind"; mkdir -p "$build/aars/$kind"
  for f in "$build/aar-files/$kind"/*.aar; do
    d="$build/aars/$kind/$(basename "$f" .aar)"
    mkdir -p "$d" && (cd "$d" && "$JAR" xf "$f")
  done
done

# aapt1 does not know aapt2's short form <id name="x"/> (lifecycle-runtime, savedstate, ...)
for v in "$build"/aars/main/*/res/values*/*.xml; do
  if grep -q '<id ' "$v"; then sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"; fi
done

res_args=(-S "$base/src/main/res")
pkgs=()
[ -n "$extra" ] && pkgs+=("$extra")
for d in "$build"/aars/main/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # an AAR whose R.txt lists resources has code that reads <its package>.R
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
assets=""; [ -d "$base/src/main/assets" ] && assets="$base/src/main/assets"
out="$build/generated-sources/r"
rm -rf "$out"; mkdir -p "$out"
extra_pkgs=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs; R packages: app + $extra_pkgs"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  ${assets:+-A "$assets"} \
  -F "$build/resources.ap_" \
  -J "$out" \
  --extra-packages "$extra_pkgs"
