#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes in target/classes, and runs one aapt
# package over the app's and the libraries' resources: it writes every R class (the app's and each
# library's) and the resource table Robolectric reads.
set -euo pipefail
target=$1
aar="$target/aar"
rm -rf "$aar" && mkdir -p "$aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for f in "$target"/aar-files/*.aar; do
    d="$aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    # test-scoped AARs (androidx.test) go on the test class path only
    case "$(basename "$f")" in monitor*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"/*/AndroidManifest.xml | sort -u | tr '\n' ':')
res=()
for r in "$aar"/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "${pkgs%:}"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.complete.christian.news
PROPS
