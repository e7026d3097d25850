#!/usr/bin/env bash
# Run by Maven at generate-sources: takes the AARs that maven-dependency-plugin copied apart.
# Each classes.jar goes into target/classes (the test AARs' into target/test-classes), and Debian's
# aapt compiles the app's res/ with each AAR's res/ into R.java for the app and the support
# packages, and into target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/res" "$t/generated-sources/r"
dirs=() packages=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    while read -r aar; do
        unzip -p "$aar" classes.jar > "$t/aar/classes.jar"
        unzip -qo "$t/aar/classes.jar" -d "$out" || [ $? = 11 ] # 11: an empty jar
        [ $kind = main ] && [ "$(unzip -Z1 "$aar" | grep -c '^res/.*[^/]$')" -gt 0 ] || continue
        dir=$t/aar/res/$(basename "$aar" .aar)-${#dirs[@]}
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir"
        dirs+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    done < <(find "$t/aar/$kind" -name '*.aar' | sort)
done
rm -f "$t/aar/classes.jar"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
