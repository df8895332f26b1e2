#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# dependency:copy-dependencies put in TARGET/aar, expands their classes into TARGET/classes, and
# links src/main/res with the AARs' res by Debian's aapt into R.java (GEN) and a resource apk (APK).
# Usage: aar.sh TARGET GEN APK   (run from the project root)
set -euo pipefail
target=$1 gen=$2 apk=$3
aars=$target/aar res_args=(-S src/main/res) pkgs=()
mkdir -p "$target/classes" "$gen" "$target/ids/values"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt2 forms that aapt v1 refuses: a format on a framework attr, and <id name=".."/>
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# an @id/x may be used before its @+id/x: declare every id once, beside all the res dirs
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$aars"/*/res | sed 's/@+id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$target/ids/values/ids.xml"
res_args+=(-S "$target/ids")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$apk"
