#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, compiles the
# resources with Debian's aapt into one resource APK with R for the app and each library, writes
# Robolectric's test config, and makes the meme server stand-in's self-signed key store.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res) packages=()
unpack() { # $1 = aar folder, $2 = class output
  for aar in "$target/aar/$1"/*/*.aar; do
    name=$(basename "$(dirname "$aar")") dir="$target/aar/unpacked/$name"
    [ "$1" = test ] && [ -d "$target/aar/main/$name" ] && continue
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    if [ -d "$dir/res" ] && [ "$1" = main ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 14 --target-sdk-version 28 \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=raltalix.memeheaven
PROPS
[ -f stubs/memeserver.p12 ] || keytool -genkeypair -keystore stubs/memeserver.p12 -storetype PKCS12 \
  -storepass memeserver -keypass memeserver -alias memeserver -keyalg RSA -validity 3650 \
  -dname CN=memes.example -ext SAN=dns:memes.example,dns:memes-api.example >/dev/null 2>&1
