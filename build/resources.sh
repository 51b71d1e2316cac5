#!/usr/bin/env bash
# Resource step of the build, run by Maven in generate-sources:
# unpacks each AAR copied to target/aar, puts its classes into target/classes, builds the resource
# package with Debian's aapt from src/main/res and every AAR's res, and compiles the libraries' R
# classes. The app's own R.java is committed and stays.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."

# Nothing to do when the package is newer than every resource, the manifest and the AARs.
if [ -f "$target/aula.apk" ] && [ -f "$target/generated-r.txt" ] &&
    [ -z "$(find src/main/res src/main/AndroidManifest.xml "$target/aar" -newer "$target/aula.apk" -print -quit)" ]; then
    exit 0
fi

aars=$target/aars
gen=$target/generated-r
mkdir -p "$aars" "$target/classes"
rm -rf "$gen" && mkdir -p "$gen"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt1 takes ids only as <item type="id">.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/aula.apk"

rm -f "$gen/com/caltanix/aula/R.java"
find "$gen" -name R.java > "$target/generated-r.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/generated-r.txt"
