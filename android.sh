#!/usr/bin/env bash
# Run by the pom at generate-sources. Maven puts no AAR on a class path: this unpacks each AAR's
# classes into target/classes (test-only AARs into target/test-classes), then compiles src/main/res
# with the AARs' res into target/resources.ap_ with Debian's aapt, and checks that every id in the
# committed R.java is the one aapt gave.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=()
packages=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    [ -e $t/aar/main/$name.aar ] && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $out = $t/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt (API 29 framework) takes neither <id name=""/> nor the API 31 attr android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$extra" \
    --output-text-symbols $t -F $t/resources.ap_
# The committed R.java is com.selrador's R. R.anim cannot be matched (aapt keeps type 0x01 for attr)
# and nothing uses it, gradient_background or pulse_circle.
rm $t/generated-sources/r/com/selrador/R.java
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); printf "int %s %s 0x%08x\n", type, $4, $6 }' \
    src/main/java/com/selrador/R.java | grep -v -e ' anim ' -e gradient_background -e pulse_circle |
    while read -r line; do
        grep -qxF "$line" $t/R.txt || { echo "aapt gave another id than R.java: $line"; exit 1; }
    done
