#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, links the app's and their resources with Debian's
# aapt2, and writes the test config that Robolectric reads. Run by Maven (generate-sources).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-flat" "$T/generated-r"
mkdir -p "$T/aar-x" "$T/res-flat" "$T/generated-r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    unzip -qo "$aar" classes.jar -d "$T/aar-x/test"
    unzip -qo "$T/aar-x/test/classes.jar" -d "$T/test-classes"
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"

# The two R classes shipped in src/main/java keep their ids: every field but styleables is pinned.
awk '/static final class/ { type = $5 }
     /public static int [A-Za-z_]+ = [0-9]+;/ && type != "styleable" {
         sub(";", "", $6); printf "com.cytabex.mobile:%s/%s = 0x%08x\n", type, $4, $6 }' \
    src/main/java/com/cytabex/mobile/R.java src/main/java/androidx/recyclerview/R.java > "$T/stable-ids.txt"

# aapt2 writes R for androidx.appcompat and every other library with resources, never for the app or
# androidx.recyclerview, whose R classes are the shipped ones.
extra=$(printf '%s\n' "${packages[@]}" | grep -vx -e androidx.appcompat -e androidx.recyclerview | sort -u | paste -sd: -)
libs=()
for zip in "$T"/res-flat/*.zip; do
    [ "$zip" = "$T/res-flat/app.zip" ] || libs+=(-R "$zip")
done
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --stable-ids "$T/stable-ids.txt" --java "$T/generated-r" \
    --custom-package androidx.appcompat --extra-packages "$extra" "${libs[@]}" -R "$T/res-flat/app.zip"
javac -nowarn -d "$T/classes" $(find "$T/generated-r" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cytabex.mobile
EOF
