#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt: unpacks the AARs that Maven copied, puts their
# classes on the class paths, and writes R (app and libraries), the resource apk and Robolectric's
# test config.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars
rm -rf "$work/unpacked" "$target/generated-sources/r"
mkdir -p "$work/unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
    "$target/android" "$target/generated-test-resources/robolectric/com/android/tools"
res_args=()
packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$work/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test folder also holds the runtime AARs: only test-only ones are unpacked from it.
        [ "$scope" = test ] && [ -e "$work/main/$(basename "$aar")" ] && continue
        dir=$work/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$dest" && jar xf "$jar")
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 does not know the <id name="x"/> shorthand.
            find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" --extra-packages "$extra" -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_"
# src/main/java ships its own androidx.cardview.R.
rm -f "$target/generated-sources/r/androidx/cardview/R.java"
cat > "$target/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=fr.bramerel.id.idpro
PROPS
