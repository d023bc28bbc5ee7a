#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and target/test-aar, links the app's manifest and
# res/ with theirs through Debian's aapt, writes each library's R class, and puts each classes.jar's
# classes where the compilers and Surefire see them.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/r-tmp"

res_args=() packages=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  classes="$t/classes"
  case "$aar" in "$t"/test-aar/*) classes="$t/test-classes";; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x META-INF/MANIFEST.MF
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 wants <item type="id" .../> where newer tools accept <id .../>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -F "$t/softphone.ap_" -J "$t/r-tmp" --extra-packages "$extra"

# This aapt writes a single R.java; each library gets a copy under its own package. The app's own
# R is the hand-written src/main/java/com/galdeno/softphone/R.java.
r=$(find "$t/r-tmp" -name R.java | head -n 1)
for pkg in "${packages[@]}"; do
  out="$t/generated-sources/r/${pkg//.//}"
  mkdir -p "$out"
  sed "s/^package .*;/package $pkg;/" "$r" > "$out/R.java"
done
rm -rf "$t/r-tmp"
