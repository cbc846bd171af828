#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources: Capacitor's library from npm, the
# AARs that Maven copied into target/aar unpacked (their classes next to ours), every res folder
# packed with Debian's aapt into the resource apk that Robolectric loads, and the R classes of the
# libraries. Needs: npm, unzip, aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund

# main AARs go to target/classes, the tests' ones to target/test-classes
packages=(com.getcapacitor.android)
res=(-S src/main/res -S "$cap/res")
rm -rf "$target/res" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/res" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
cp -r "$cap/assets/." "$target/assets/"
for kind in main test; do
  out=$target/classes
  [ $kind = test ] && out=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) dir=$target/aar/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -d "$out"
    done
    rm -rf "$out/META-INF"
    [ $kind = main ] || continue
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt knows neither android:lStar nor the <id name=".."/> tag: the copy drops or rewrites them
      cp -r "$dir/res" "$target/res/$name"
      find "$target/res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
        -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$target/res/$name")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/app.apk"
# the app's own R is the committed src/main/java/ru/zenbevex/app/R.java
rm -rf "$target/generated-sources/r/com/zenbevex"

# where Robolectric finds the manifest, the resource apk and the assets
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/app.apk
android_custom_package=ru.zenbevex.app
EOF

# the stub's files (stubs/site, which the tests may change in this copy), with the newer build
# that it serves at /app/zenbevex.apk: this package, a higher versionCode
rm -rf "$target/stub/site" && mkdir -p "$target/stub/apk" && cp -r stubs/site "$target/stub/site"
sed -e 's/android:versionCode="[0-9]*"/android:versionCode="41"/' -e 's/android:versionName="[^"]*"/android:versionName="0.12.12"/' \
  -e '/<application/,/<\/application>/d' src/main/AndroidManifest.xml > "$target/stub/apk/AndroidManifest.xml"
aapt package -f -M "$target/stub/apk/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/stub/site/app/zenbevex.apk"
