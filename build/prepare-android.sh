#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied into $1, puts each one's
# classes.jar into target/classes (so they are on the compile and test class paths), and links
# the app's resources with those of the AARs that have any (aapt, against framework-res $2):
# R sources for the app and each AAR package, and target/app-res.apk that Robolectric reads.
set -euo pipefail
aars=$1
framework_res=$2
out=target/aar-unpacked
rm -rf "$out"
mkdir -p "$out" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d target/classes && rm -rf target/classes/META-INF
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (v1) does not take the <id name=".."/> shorthand.
    { grep -rlE "<id +name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id +name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework_res" --extra-packages "$extra" \
  -J target/generated-sources/r -F target/app-res.apk
