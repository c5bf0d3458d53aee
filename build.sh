#!/bin/sh
# Android's part of the Maven build: unpacks the AARs that Maven copied to target/aar, makes R and
# the resource package with Debian's aapt, and builds the kh_sua stand-in with gcc.
# Usage: build.sh <target dir> <java home>
set -e
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"
res="" packages=""
for aar in "$target"/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
gcc -shared -fPIC -Wall -I"$2/include" -I"$2/include/linux" -o "$target/native/libkh_sua.so" \
  stubs/native/kh_sua.c -lpthread
