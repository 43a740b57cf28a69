#!/usr/bin/env bash
# Unpacks the support-library AARs into target/, puts their classes into target/classes and runs
# Debian's aapt to make R.java and the resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
base=$1 target=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/tmp"
res=() pkgs=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo -d "$dir" "$aar"; }
  [ -f "$dir/classes.jar" ] && unzip -qo -d "$target/classes" "$dir/classes.jar" -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 "" \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
