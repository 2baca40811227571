#!/usr/bin/env bash
# Unpacks the AndroidX AARs (target/aar) onto the classpath (target/classes) and makes R and the resources apk
# (target/app.ap_) with Debian's aapt, which the tests and Robolectric read.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/r"; mkdir -p "$t/aar-x" "$t/classes" "$t/r"
res=(); packages=()
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 rejects <id name="x"/> and android:lStar in library resources
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/app.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')
