#!/bin/bash
# Unpacks the AARs into target/classes, runs aapt for R and resources.ap_, builds the JNI library.
set -euo pipefail
T=target
S=() P=()
for a in $T/aar/*.aar; do
	d=${a%.aar}
	rm -rf "$d" && unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
		S+=(-S "$d/res")
		P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
	fi
done
mkdir -p $T/generated-sources/r $T/native $T/test-classes/com/android/tools
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
	--auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/native/libSgpUtility.so src/main/c/SgpUtility.c
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrodex.sgp
P
