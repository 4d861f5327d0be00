#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources); its argument is the aars' paths, ':'-separated.
# Unpacks each aar into target/aar, puts its classes into target/classes, and compiles the app's
# resources and the aars' into one table with Debian's aapt: target/resources.ap_, which Robolectric
# loads, and the libraries' R classes in target/generated-sources/r. The app's R is src/main's R.java,
# its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf target/aar "$gen"
mkdir -p target/aar "$gen" target/classes
res=(-S src/main/res)
packages=()
n=0
for aar in ${1//:/ }; do
    dir=target/aar/$((n++))
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "../../$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name=".."/> tag; the <item type="id"> form means the same.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.appcompat | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$gen" \
    --custom-package androidx.appcompat --extra-packages "$extra"
