#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase, after maven-dependency-plugin
# (initialize phase) copied the resolved AARs to target/aar/main and target/aar/test.
#  1. unpack each AAR into target/aars/<groupId>.<artifactId>/ (test AARs: target/test-aars/)
#  2. unzip each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs:
#     target/test-classes): Maven never puts AAR contents on a class path itself
#  3. aapt package: R.java for the app and for every AAR's package, plus resources.ap_
# Needs: unzip, aapt (Debian: apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

BASEDIR=$1          # ${project.basedir}
TARGET=$2           # ${project.build.directory}
FRAMEWORK_RES=$3    # /usr/share/android-framework-res/framework-res.apk
APP_ID=$4           # application id (the manifest's package stays R's package)

unpack() { # $1 = dir holding *.aar, $2 = unpack root, $3 = classes dir
  local aar name jar
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "${2:?}/$name"
    unzip -q -o "$aar" -d "$2/$name"
    for jar in "$2/$name"/classes.jar "$2/$name"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$3" -x 'META-INF/*' 2> >(grep -v 'excluded filename not matched' >&2 || true)
    done
  done
}

unpack "$TARGET/aar/main" "$TARGET/aars" "$TARGET/classes"
unpack "$TARGET/aar/test" "$TARGET/test-aars" "$TARGET/test-classes"

# -S: the app's res first (first match wins), then every AAR's res as an overlay
res_args=(-S "$BASEDIR/src/main/res")
packages=()
for dir in "$TARGET"/aars/*/; do
  if [ -d "${dir}res" ]; then res_args+=(-S "${dir}res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

asset_args=()
if [ -d "$BASEDIR/src/main/assets" ]; then asset_args=(-A "$BASEDIR/src/main/assets"); fi

mkdir -p "$TARGET/generated-sources/aapt"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$BASEDIR/src/main/AndroidManifest.xml"
     "${res_args[@]}"
     "${asset_args[@]}"
     -I "$FRAMEWORK_RES"
     -J "$TARGET/generated-sources/aapt"
     -F "$TARGET/resources.ap_"
     --rename-manifest-package "$APP_ID"
     --extra-packages "$extra")
echo "[android-prep] ${cmd[*]}"
"${cmd[@]}"
