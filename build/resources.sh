#!/bin/sh
# Puts the AARs' classes on the class path and makes R (the app's and the libraries') with aapt.
set -e
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r $T/aar-res
packages="com.calbeno.ar:com.calbeno.tr"
res=""
unpack() { # aar, classes dir
    d=$T/aar-res/$(basename "$1" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    true
}
for a in $T/aars/*.aar; do
    unpack "$a" $T/classes
    d=$T/aar-res/$(basename "$a" .aar)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        res="$res -S $d/res"
    fi
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
for a in $T/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-aar-classes
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$packages"
