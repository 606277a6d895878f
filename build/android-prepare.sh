#!/usr/bin/env bash
# Unpacks the support library's AARs and runs Debian's aapt on the app's resources plus theirs:
# classes.jar of each AAR goes to the class path (target/classes, or target/test-classes for test AARs),
# R.java for the app and each AAR package goes to target/generated-sources/r, and target/app.apk holds
# the compiled resources and assets that Robolectric reads (see src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [[ $kind == test ]] && out=$t/test-classes
  for f in "$t/aars-$kind"/*.aar; do
    [[ -e $f ]] || continue
    d=$t/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -e $j ]] && unzip -q -o "$j" -x 'META-INF/*' -d "$out"
    done
    if [[ $kind == main && -d $d/res ]]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$fw" "${assets[@]}" -J "$t/generated-sources/r" -F "$t/app.apk"
