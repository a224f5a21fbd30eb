#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, mends what Debian's aapt 1 can't read in
# their res/, and links R (app and library packages) and target/resources.ap_ in one aapt run.
set -euo pipefail
framework_res=$1
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r
packages=()
declare -A res
for aar in $t/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes
  done
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res[$name]="$dir/res"
  fi
done
rm -f $t/aar-classes/module-info.class
# The app's res first, then the libraries that override others: for aapt the first match wins.
order=()
for first in material preference appcompat constraintlayout; do
  for name in "${!res[@]}"; do
    if [[ $name == "$first"-[0-9]* ]]; then order+=(-S "${res[$name]}"); unset "res[$name]"; fi
  done
done
for name in "${!res[@]}"; do order+=(-S "${res[$name]}"); done
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${order[@]}" \
  -I "$framework_res" -F $t/resources.ap_
