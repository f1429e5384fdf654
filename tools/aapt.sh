#!/bin/sh
# aapt step with the AARs' resources: $1 buildDir, $2 project dir, $3 framework-res.apk, $4 R.java output dir
set -e
B=$1; P=$2; FW=$3; OUT=$4
R=$B/aar-res; rm -rf "$R"; mkdir -p "$R"
S=""; X=""
for a in $(find "$B/aars" -name '*.aar' | sort); do
  n=$(basename "$a" .aar)
  # react-android's resources need appcompat, which the module does not use
  case "$n" in react-android-*) continue;; esac
  if unzip -l "$a" | grep -q ' res/.'; then
    unzip -qo "$a" 'res/*' -d "$R/$n"
    # old aapt knows <item type="id"/>, not the <id/> tag
    find "$R/$n/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    S="$S -S $R/$n/res"
  fi
  if [ -n "$(unzip -p "$a" R.txt 2>/dev/null)" ]; then
    pkg=$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
    X="${X:+$X:}$pkg"
  fi
done
mkdir -p "$OUT" "$B/android"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" $S \
  -I "$FW" -J "$OUT" -F "$B/android/resources.ap_" ${X:+--extra-packages $X}
