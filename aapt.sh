#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every
# AAR to target/aar. Puts each AAR's classes.jar into target/classes (on the compile and test class
# paths), links all resources with Debian's aapt into target/app.apk (read by Robolectric through
# src/test/resources/com/android/tools/test_config.properties) and writes the R classes.
set -e
cd "$(dirname "$0")"
[ -f target/app.apk ] && [ -z "$(find pom.xml aapt.sh src/main/AndroidManifest.xml src/main/res -newer target/app.apk)" ] && exit 0
A=target/aar R=target/generated-sources/r S= P=
for f in $(ls -r $A/*.aar); do # reversed: androidx.* is unpacked last and wins over com.android.support.*
  d=${f%.aar}
  rm -rf $d && mkdir $d && unzip -q $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  case $d in *support-compat) continue ;; esac # its attrs clash with androidx.core's (other formats)
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# What aapt v1 with API 29's framework-res cannot take from newer AARs (aapt2 accepts it):
rm -rf $A/*/res/*-v3[0-9]*  # API 30+ resources, e.g. @android:color/system_neutral1_*
find $A/*/res -name '*.xml' -path '*/values*' | xargs sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
find $A/*/res -name '*.xml' ! -path '*/values*' | xargs sed -i 's/"@id\//"@+id\//g' # forward ids
P="$P com.talvenix.sportsprofile" # the old package shares the app's resources
rm -rf $R target/app.apk && mkdir -p $R
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $R -F target/app.apk 2>&1 |
  grep -v 'nothing matches overlay\|libpng warning' || true
test -f target/app.apk
# Each library's R: empty subclasses of the app's R classes, whose static fields they inherit.
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | tr . /)
sed -i 's/public static final class/public static class/' $R/$APP/R.java
T=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' $R/$APP/R.java)
for p in $P; do
  mkdir -p $R/$(echo $p | tr . /)
  { echo "package $p; public final class R {"
    for t in $T; do echo "  public static class $t extends $(echo $APP | tr / .).R.$t {}"; done
    echo "}"; } > $R/$(echo $p | tr . /)/R.java
done
