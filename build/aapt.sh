#!/usr/bin/env bash
# Makes R (for the app and for each library package that reads its own R) and the resource apk
# with Debian's aapt, from src/main/res, the support AARs (copied to target/aars by
# maven-dependency-plugin) and src/main/assets, with the lookup database built from
# src/main/db/compass.sql. Merges the AARs' classes into one jar and writes the test config
# that tells Robolectric where the resources and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "aapt.sh: $framework missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# Each AAR is a zip: unpack it into target/aar/<name>.
rm -rf "$t/aar"
for aar in "$t"/aars/*.aar; do
  python3 -c 'import sys, zipfile; zipfile.ZipFile(sys.argv[1]).extractall(sys.argv[2])' "$aar" "$t/aar/$(basename "$aar" .aar)"
done

res_args=() packages=()
for dir in "$t"/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
# The lookup database is built from its SQL source into a copy of the assets.
cp -r src/main/assets "$t/assets"
mkdir -p "$t/assets/databases"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1]).read()); db.commit()' \
  src/main/db/compass.sql "$t/assets/databases/compass.db"
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" \
  -A "$t/assets" \
  -F "$t/resources.ap_"

# One jar of every AAR's classes (and the jars an AAR carries in libs/).
rm -rf "$t/aar-merged" && mkdir -p "$t/aar-merged"
for jar in "$t"/aar/*/classes.jar "$t"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && (cd "$t/aar-merged" && jar xf "$jar")
done
rm -rf "$t/aar-merged/META-INF"
jar cf "$t/aar-classes.jar" -C "$t/aar-merged" .

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=net.quariza.android.ct_reader
CONF
