#!/usr/bin/env bash
# Prepares what Gradle would: the AARs' classes and resources, R from aapt, and the sources to compile
# (src/main/java less the files listed in build-excludes.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
pkgs=()
res=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Rewrites that Debian's aapt (v1) needs to read these resources
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# AARs that only the tests use (Robolectric's androidx.test): their classes go on the test class path
mkdir -p "$T/test-classes"
for aar in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > "$T/test-aar-classes.jar"
  unzip -q -o "$T/test-aar-classes.jar" -d "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

rm -rf "$T/src"; mkdir -p "$T/src"
cp -r src/main/java/. "$T/src/"
while IFS= read -r f; do
  f="${f%%#*}"; f="${f%"${f##*[![:space:]]}"}"
  [ -n "$f" ] && rm -f "$T/src/${f#src/main/java/}"
done < build-excludes.txt
