#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-resources:
# unpacks the AARs onto the class path, runs aapt (R classes and the resource table Robolectric reads),
# builds the native stand-in library and the stand-in servers' hosts file and TLS keystore.
# Usage: build-android.sh <build dir> <keystore password>
set -euo pipefail
T=$(readlink -f "$1"); PASS=$2
cd "$(dirname "$0")/.."
ROOT=$PWD
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: classes.jar and libs/*.jar into classes; res folders and packages for aapt
mkdir -p "$T/classes" "$T/gen" "$T/native" "$T/standin" "$T/test-classes/com/android/tools"
RES_ARGS=(-S src/main/res)
[ -d stubs/res ] && RES_ARGS+=(-S stubs/res)
PKGS=com.albedor.sdk
[ -d stubs/res ] && PKGS=$PKGS:com.androidadvance.topsnackbar
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit code 11: the jar has no META-INF to leave out
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PKGS=$PKGS:$pkg
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$PKGS"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
PROPS

# the engine's native side (stand-in)
if [ -f stubs/native/fragonlib.c ]; then
  JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" stubs/native/fragonlib.c -o "$T/native/libfragonlib.so"
fi

# stand-in servers: the code's fixed hosts resolve to this machine, and the JVM trusts their certificate
HOSTS="auth.telteria.com sdk.fennetra.com account.fennetra.com pay.fennetra.com stat.fennetra.com"
echo "127.0.0.1 localhost $HOSTS" > "$T/standin/hosts"
if [ ! -f "$T/standin/standin.p12" ]; then
  SAN=dns:localhost; for h in $HOSTS; do SAN=$SAN,dns:$h; done
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$T/standin/standin.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
