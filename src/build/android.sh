#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Maven puts no AAR on a class path, so
# this unpacks the AARs that copy-dependencies put under target/aar/<scope>: their classes go into
# target/classes (target/test-classes for test AARs), and their resources join the app's when
# Debian's aapt makes R and the resource package that Robolectric loads.
set -euo pipefail
target=target
res_dirs=()
packages=()
for aar in "$target"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
