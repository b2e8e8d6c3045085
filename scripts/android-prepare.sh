#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library AARs that copy-dependencies left in
# target/aar/{main,test} (their classes into target/classes or target/test-classes), then has aapt
# make R.java and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/aar/unpacked
rm -rf "$work"
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r
res_args=()
packages=()
for scope in main test; do
    out=target/classes
    [ "$scope" = test ] && out=target/test-classes
    for aar in target/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "target/aar/main/$name.aar" ] && continue
        dir=$work/$name
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
            [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
