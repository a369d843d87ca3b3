#!/bin/bash
# Unpacks the AARs, merges the manifests, runs aapt (R for de.torrera, com.obnomex.p4plib and each AAR package; the resources apk).
# usage (from the project dir): tools/aapt-package.sh AAR_DIR OUT [CLASSES_DIR [TEST_CLASSES_DIR]]
#   AAR_DIR/{main,test}/*.aar ; classes.jar and libs/*.jar of each AAR are unzipped into CLASSES_DIR / TEST_CLASSES_DIR if given.
set -euo pipefail
AARS=$1 OUT=$2 CLS=${3:-} TCLS=${4:-}
JAVA=${JAVA:-java}
FW=/usr/share/android-framework-res/framework-res.apk
unz() { if command -v unzip >/dev/null; then mkdir -p "$2" && unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$(realpath "$1")"); fi; }
rm -rf "$OUT/aars" "$OUT/merged-assets"
for scope in main test; do
	for f in "$AARS/$scope"/*.aar; do
		[ -e "$f" ] || continue
		d=$OUT/aars/$scope/$(basename "$f" .aar)
		unz "$f" "$d"
		if [ -d "$d/res" ]; then
			# aapt2-only <id name=".."/>; android:lStar (API 31) is not in the API-29 framework-res (GenerateLibraryR maps its index to app:lStar)
			{ grep -rlZ -e '<id name=' -e 'android:lStar' "$d/res" --include='*.xml' || true; } |
				xargs -0r sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
		fi
		dest=$CLS; [ $scope = test ] && dest=$TCLS
		if [ -n "$dest" ]; then
			for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -e "$j" ]; then unz "$j" "$dest"; fi; done
		fi
	done
done
mkdir -p "$OUT/merged-assets"
for d in "$OUT"/aars/main/*/assets src/main/assets; do if [ -d "$d" ]; then cp -r "$d/." "$OUT/merged-assets/"; fi; done
MAN=$OUT/merged-manifest/AndroidManifest.xml
"$JAVA" tools/MergeManifests.java src/main/AndroidManifest.xml "$MAN" $(ls "$OUT"/aars/main/*/AndroidManifest.xml)
RES=(-S src/main/res)
for d in "$OUT"/aars/main/*/res; do if [ -d "$d" ]; then RES+=(-S "$d"); fi; done
rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r" "$OUT/aapt-symbols"
aapt package -f -m --auto-add-overlay --extra-packages com.obnomex.p4plib -M "$MAN" "${RES[@]}" -A "$OUT/merged-assets" \
	-I $FW -J "$OUT/generated-sources/r" --output-text-symbols "$OUT/aapt-symbols" -F "$OUT/resources.ap_"
"$JAVA" tools/GenerateLibraryR.java "$OUT/aapt-symbols/R.txt" "$OUT/generated-sources/r" "$OUT"/aars/main/*
