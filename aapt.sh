#!/bin/sh
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied all AARs to target/aar.
#  1. unzip each AAR; its classes.jar + libs/*.jar go into target/classes (=> compile AND test class path)
#  2. make AAR res/ palatable to aapt1 (they were built by aapt2)
#  3. aapt1: merge app res + all AAR res (and the app assets), write R.java for the app package and for every AAR package,
#     and the resource APK target/app.ap_ that Robolectric loads (test_config.properties)
#  4. compile the R classes into target/classes
set -e
cd "$(dirname "$0")"
C=target/classes; S=; P=
mkdir -p $C
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $C; fi; done
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    # <id name=".."/> -> <item type="id" ../>; drop format= on re-declared android: attrs ("already defined")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # forward references to ids declared later in the same layout: @id/x -> @+id/x
    find "$d/res" ! -path '*/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf target/r; mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r --extra-packages "${P#:}" -F target/app.ap_
javac -nowarn -encoding UTF-8 -d $C $(find target/r -name R.java)
