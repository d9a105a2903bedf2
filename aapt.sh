#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs in target/aar, puts their classes into
# target/classes, links the app's resources with theirs through Debian's aapt, compiles the
# libraries' R classes and tells Robolectric where the linked resources are.
set -e
t=$PWD/target
mkdir -p "$t/r" "$t/classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ]; then
        # This aapt takes ids only as <item type="id"/>.
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -m -J "$t/r" \
    --custom-package androidx.appcompat --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talririo.uwisbluetooth
EOF
