#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AAR libraries, puts their classes on the
# class paths (compile scope -> target/classes, test scope -> target/test-classes), compiles all resources
# with Debian's aapt into target/resources.ap_ and generates the libraries' R classes.
set -euo pipefail
T=$1; FW=$2
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/gen"
resdirs=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar/x/$n"
  if [ -f "$T/aar/main/$n.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  if [ ! "$d/.done" -nt "$aar" ] || [ ! -d "$out/META-INF" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$out" > /dev/null || [ $? -eq 11 ]; fi
    done
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar"/d' {} + 2>/dev/null || true
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -I "$FW" \
  -J "$T/gen" -F "$T/resources.ap_" -S src/main/res "${resdirs[@]}"
# com.example.R is checked in (src/main/java) with the ids that res/values/public.xml pins.
rm -f "$T/gen/com/example/R.java"
cp -r "$T/gen/." "$T/src-included/"
