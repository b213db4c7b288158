#!/bin/bash
# Unpacks each AAR: its classes go into target/classes, its res joins the app's res in one aapt run
# that writes R for the app and every library package, and target/resources.ap_ for Robolectric.
set -e
RES=""; PKGS=""
for f in target/aar/*.aar; do d=target/aar/$(basename "$f" .aar); [ -d "$d" ] || unzip -qo "$f" -d "$d"; done
for d in target/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "${PKGS#:}" -F target/resources.ap_
