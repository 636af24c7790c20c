#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts each unpacked AAR's classes on the class path (target/classes,
# test-only ones in target/test-libs), links the app's and the AARs' resources with Debian's aapt into R.java
# and a resource apk, and tells Robolectric where that apk and the manifest are.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/res-libs"
unpack() { # unpack() AAR DIR: the AAR's classes into DIR, its res and manifest into target/res-libs/<name>
  local lib="$target/res-libs/$(basename "$1" .aar)"
  rm -rf "$lib"; unzip -qo "$1" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$lib" 2>/dev/null || true
  if unzip -p "$lib/classes.jar" 2>/dev/null | grep -ca 'android/support/annotation/' >/dev/null; then # a support-library-era AAR: jetify it
    java -cp "$target/build-tools/*" "$base/build/Jetify.java" "$lib/classes.jar" "$lib/jetified.jar" && mv "$lib/jetified.jar" "$lib/classes.jar"
    sed -i -e 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g' \
      -e 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g' "$lib"/res/layout*/*.xml 2>/dev/null || true
  fi
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-libs"; done
rm -rf "$target"/res-libs/monitor-*
res=(-S "$base/src/main/res"); pkgs=()
for dir in "$target"/res-libs/*/; do
  if [ ! -d "$dir/res" ]; then continue; fi
  # this aapt refuses <id name="…"/> in values (written as <item type="id" …/>) and a format on android: attrs
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
# ids used before the layout that declares them (@+id) are declared up front, as Android's own build merges them
mkdir -p "$target/res-ids/values"
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' "$target"/res-libs/*/res/layout* | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$target/res-ids/values/ids.xml"
res+=(-S "$target/res-ids")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.beingenious.pandaviewer
EOT
