#!/usr/bin/env bash
# Prepares the Android parts for the Maven build (called in generate-sources):
# unpacks the AARs copied to target/aars, jetifies the ones built on the support library,
# puts their classes where kotlinc, javac and surefire look (target/classes), and compiles
# the app's and the libraries' resources with aapt into target/app.ap_ and R classes.
# $1: class path of the jetifier (maven.plugin.classpath).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/public-res $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/lstar/res/values

res=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $name in
    refresh-*) jshell -R-Dinput="$dir/classes.jar" --class-path "$1" build/jetify.jsh >/dev/null
               mv "$dir/classes.jar.out" "$dir/classes.jar" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="x"/>.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done

# android:attr/lStar (API 31) is not in Debian's framework: a tiny package that defines it.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk 2>/dev/null

python3 build/public.py src/main/res $T/public-res
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S $T/public-res "${res[@]}" -I $FRAMEWORK -I $T/lstar.apk \
  --custom-package com.quaratra.teacherassistant --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_ 2> >(grep -v "ResourceType W" >&2)
# The committed R classes stay.
rm -f $T/generated-sources/r/com/quaratra/teacherassistant/R.java $T/generated-sources/r/androidx/recyclerview/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.quaratra.teacherassistant
PROPS
