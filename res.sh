#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aars, puts their classes on the build's class path
# (androidx.test's only on the tests'), and has aapt build R and the resource package Robolectric reads.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf target/aar "$gen" && mkdir -p target/aar "$gen" target/classes target/test-classes
res=()
for aar in target/aars/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case "$d" in */monitor-*) out=target/test-classes ;; *) out=target/classes ;; esac
  unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages in.srain.cube.views.ptr:pl.droidsonroids.gif \
  -J "$gen" -M AndroidManifest.xml -S res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
