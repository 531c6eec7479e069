#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R with Debian's aapt (build step of pom.xml).
# Usage: android-res.sh <target dir> <app package> <framework-res.apk>
set -euo pipefail
target=$1; pkg=$2; framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1 aar dir, $2 classes dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] || continue
        unzip -q -o "$j" -d "$2" -x 'META-INF/*'
        unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true  # Kotlin top-level functions
      done
      touch "$d"
    fi
  done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"

# aapt1 refuses a format on a redeclared android: attribute (constraintlayout 2.x).
for f in "$target"/aar/constraintlayout/res/values/values.xml; do
  [ -e "$f" ] && sed -i -E 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' "$f"
done

# Resource dirs: the app first, then dependents before their dependencies.
order="material appcompat appcompat-resources constraintlayout cardview recyclerview viewpager2 exoplayer-ui lottie
  coordinatorlayout fragment activity transition vectordrawable-animated vectordrawable media core
  easypermissions utilcodex facebook-core play-services-base play-services-basement firebase-common"
res_args=(-S "$base/src/main/res")
seen=" "
for n in $order $(ls "$target/aar"); do
  case "$seen" in *" $n "*) continue;; esac
  seen="$seen$n "
  [ -d "$target/aar/$n/res" ] && [ -n "$(ls -A "$target/aar/$n/res")" ] && res_args+=(-S "$target/aar/$n/res")
done
extra=$(for d in "$target"/aar/*/; do
  [ -s "$d/R.txt" ] && grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml"
done | sort -u | grep -vx "$pkg" | paste -sd: || true)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
