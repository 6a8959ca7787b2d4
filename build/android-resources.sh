#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the resources of the app, Capacitor and the
# AARs into one resource apk with Debian's aapt. Run by Maven (generate-sources) from the project
# root; $1 is Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resources=()
packages=()
for aar in "$target"/aar/test/*.aar; do
	name=$(basename "$aar" .aar)
	classes=$target/test-classes
	[ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
	unpacked=$target/aar/unpacked/$name
	rm -rf "$unpacked" && mkdir -p "$unpacked"
	(cd "$unpacked" && jar xf "$aar")
	for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
	done
	[ "$classes" = "$target/classes" ] && [ -n "$(ls -A "$unpacked/res" 2>/dev/null)" ] || continue
	# aapt 1 rejects the short <id name="x"/> tag.
	find "$unpacked/res" -path '*/values*' -name '*.xml' \
		-exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
	resources+=(-S "$unpacked/res")
	package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)
	[ "$package" = androidx.viewpager ] || packages+=("$package")
done

# Assets of the app and of Capacitor (native-bridge.js) go into the apk together.
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -I "$framework" \
	-S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$target/assets" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=run.anydo.app
EOF
