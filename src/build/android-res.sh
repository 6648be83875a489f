#!/bin/sh
# Unpack AARs and generate R.java + resource package with Debian's aapt.
# usage: android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES EXTRA_APP_PACKAGES
set -eu
B=$1; T=$2; FW=$3; EXTRA=$4
rm -rf "$T/aar" "$T/generated-sources/r" "$T/aar-test-classes"
mkdir -p "$T/aar" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r"
SARGS=""; PKGS="$EXTRA"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  unzip -q -o "$a" -d "$d"
  # AAR classes -> target/classes (javac + surefire see them without extra class path wiring)
  # (unzip exits 11 when a jar has no META-INF to exclude)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]; fi
  done
  # androidx (brought by play-services-cast) and ActionBarSherlock resources clash with the support
  # library's attributes: their classes are kept, their resources left out
  case "$n" in androidx.*|com.actionbarsherlock.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    SARGS="$SARGS -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$p"
  fi
done
# test-only AARs (androidx.test:monitor, espresso-idling-resource from robolectric) -> aar-test-classes
for a in "$T"/aars-test/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > "$T/aar-test.tmp.jar" && unzip -q -o "$T/aar-test.tmp.jar" -x 'META-INF/*' -d "$T/aar-test-classes" || [ $? -eq 11 ]
done
rm -f "$T/aar-test.tmp.jar"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $SARGS -A "$B/src/main/assets" \
  -I "$FW" \
  --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
# a Manifest class that the sources already hold (its permission constants) is not generated twice
for m in $(cd "$T/generated-sources/r" && find . -name Manifest.java); do
  [ -f "$B/src/main/java/$m" ] && rm "$T/generated-sources/r/$m"
done
exit 0
