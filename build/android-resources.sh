#!/usr/bin/env bash
# Puts the classes of the AARs (their classes.jar and libs/*.jar) into target/classes, makes R
# for the app and for each library with Debian's aapt, and tells Robolectric where the manifest,
# the compiled resources and the assets are. Called by Maven in generate-sources with the AAR
# files as one ':'-separated argument.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars="$target/aars"
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
n=0
IFS=':' read -ra files <<< "$1"
for aar in "${files[@]}"; do
  case "$aar" in *.aar) ;; *) continue ;; esac
  n=$((n + 1))
  dir="$aars/$n-$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # A jar with nothing but META-INF (an umbrella AAR's) leaves unzip nothing to do: exit 11.
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.core's values clash with support-compat's; its R fields all stand in those.
  if [ "$pkg" = "androidx.core" ]; then packages+=("$pkg"); continue; fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.evnevex.breather
PROPS
