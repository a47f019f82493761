#!/bin/sh
# Puts the classes of the AAR dependencies on the class path, pins the ids of R.java to the
# resources that exist, and links all Android resources with aapt for Robolectric.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/pins/values
awk '/static final class/ { t = $5 } /public static int/ { sub(/;/, "", $6); print t, $4, $6 }' src/main/java/app/veltanor/car/R.java |
while read t n id; do
  r=$(echo $n | tr _ .)
  if grep -qs "name=\"\($n\|$r\)\"" src/main/res/values*/*.xml; then [ $t = style ] && n=$r
  elif ! ls src/main/res/$t*/$n.* >/dev/null 2>&1; then continue; fi
  printf '  <public type="%s" name="%s" id="0x%x"/>\n' $t $n $id
done | { echo '<resources>'; cat; echo '</resources>'; } > $T/pins/values/public.xml
S="-S src/main/res -S $T/pins"; P=""
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    # aapt reads neither the <id> shorthand nor attributes newer than its framework.
    find $d/res -name "*.xml" -path "*values*" | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d'
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && P="$P:$p"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"   # assets reach Robolectric inside resources.ap_
# aapt's framework predates some manifest attributes; it links a copy without them.
sed -E 's/ android:(dataExtractionRules|localeConfig|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "${P#:}"
rm $T/generated-sources/r/app/veltanor/car/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.veltanor.car
P
