#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path and
# does not link Android resources, so this script:
#  - unzips the classes.jar of each unpacked AAR (target/aar/<artifact>.aar) into target/classes, which
#    is on the compile and test class paths;
#  - links the app's res with Capacitor's and every AAR's res with Debian's aapt, writing the R
#    classes of the libraries (the app keeps its own R.java) and the linked resources;
#  - writes the config that tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
target=$1
capacitor=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/res-fixed" "$target/test-config/com/android/tools" "$target/assets"

packages=(com.getcapacitor.android)
res_args=(-S "$base/src/main/res" -S "$capacitor/res")
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$aars/$name
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt v1 reads no <id name="..."/> tag in values: write those entries as <item type="id"/>.
    rm -rf "$target/res-fixed/$name"
    cp -r "$aar/res" "$target/res-fixed/$name"
    find "$target/res-fixed/$name" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/res-fixed/$name")
  fi
  package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The app's own R.java (src/main/java) stays; drop the one aapt wrote for it.
rm -f "$gen/br/com/torravo/retro/R.java"

cp "$capacitor/assets/native-bridge.js" "$target/assets/"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=br.com.torravo.retro
PROPS

# The Wikimedia stand-in (stubs/): its three host names on this machine, and a self-signed
# certificate for them in a key store (the server's) and a trust store (the app's JVM).
wikimedia=$target/wikimedia
mkdir -p "$wikimedia"
echo "127.0.0.1 upload.wikimedia.org www.wikidata.org commons.wikimedia.org" > "$wikimedia/hosts"
if [ ! -f "$wikimedia/trust.p12" ]; then
  keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
  "$keytool" -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias wikimedia -dname CN=wikimedia.stand-in \
    -ext SAN=dns:upload.wikimedia.org,dns:www.wikidata.org,dns:commons.wikimedia.org \
    -keystore "$wikimedia/server.p12" -storetype PKCS12 -storepass changeit
  "$keytool" -exportcert -alias wikimedia -keystore "$wikimedia/server.p12" -storepass changeit -file "$wikimedia/server.crt"
  "$keytool" -importcert -noprompt -alias wikimedia -file "$wikimedia/server.crt" \
    -keystore "$wikimedia/trust.p12" -storetype PKCS12 -storepass changeit
fi
