#!/bin/sh
# Puts the AARs' classes on Maven's class paths and links the resources with Debian's aapt.
# Arguments: project dir, build dir.
set -e
base="$1"
target="$2"
aars="$target/aar"
rm -rf "$aars/unpacked"
extra=""
resdirs=""
for scope in main test; do
  [ -d "$aars/$scope" ] || continue
  if [ "$scope" = main ]; then out="$target/classes"; else out="$target/test-classes"; fi
  mkdir -p "$out"
  for aar in $(find "$aars/$scope" -name '*.aar' | sort); do
    dir="$aars/unpacked/$scope/$(echo "$aar" | sed "s|$aars/$scope/||; s|/|_|g")"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      case ":$extra:" in *":$pkg:"*) ;; *) extra="$extra:$pkg" ;; esac
      [ -d "$dir/res" ] && resdirs="$resdirs -S $dir/res"
    fi
  done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  $resdirs -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "${extra#:}" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=iptv.quavonia.tv
PROPS
