#!/bin/sh
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# has copied every AAR dependency, direct and transitive, to target/aar/.
#  1. Unzips each AAR, and its classes.jar into target/classes, so that javac and
#     surefire see those classes (Maven never puts an .aar on a class path).
#     The support library's AARs in target/support-aar/ give their classes only.
#  2. Runs aapt once over the app's res and every AAR's res: writes R.java for the app
#     package and each library package, and the compiled resource apk Robolectric loads.
set -eu
target=$(cd "${1:-target}" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r"
resdirs="-S src/main/res"
packages=""
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        resdirs="$resdirs -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
# The support library's AARs (for Glide 3): their classes only, not their resources.
for aar in "$target"/support-aar/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
done
rm -f "$target/classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml $resdirs -A src/main/assets \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
