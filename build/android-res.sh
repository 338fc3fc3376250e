#!/bin/sh
# Unpack aars (copied by maven-dependency-plugin to target/aars/{main,test}), put their
# classes into target/classes / target/test-classes, patch res for aapt v1, run aapt.
# usage: sh build/android-res.sh /usr/share/android-framework-res/framework-res.apk
set -e
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target; mkdir -p $T/generated-sources/r $T/classes $T/test-classes $T/aar
for f in $T/aars/test/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n
  [ -f $T/aars/main/$n.aar ] && out=$T/classes || out=$T/test-classes
  if [ ! -d $d ] || [ $f -nt $d ]; then
    rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*' 2>/dev/null || true
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*' || true; done
    if [ -d $d/res ]; then
      # framework-res.apk is API 29: drop -v30+ qualified dirs (android:lStar, @android:color/system_*)
      find $d/res -mindepth 1 -maxdepth 1 -type d | grep -E -- '-v(3[0-9]|[4-9][0-9])' | xargs -r rm -rf
      # aapt v1 + overlays: ids first named by @+id in another overlay file are not seen: make every @id a @+id
      find $d/res -path '*/layout*' -name '*.xml' | xargs -r perl -pi -e 's/"\@id\//"\@+id\//g'
      # aapt v1 does not know <macro> (aapt2 only): inline @macro/x references, drop definitions
      find $d/res -name '*.xml' | xargs -r perl -0ni -e '
        BEGIN{ for $f (glob("'$d'/res/values/*.xml")) { open F,$f; local $/; $s=<F>; $M{$1}=$2 while $s=~/<macro name="([^"]+)">([^<]*)<\/macro>/g } }
        s/^[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n//mg;
        1 while s/\@macro\/(\w+)/exists $M{$1} ? $M{$1} : "\@macro\/$1"/ge && /\@macro\/\w+/ && $n++<5;
        s/<dimen name=("[^"]*")>([0-9.]+%)<\/dimen>/<item name=$1 type="dimen" format="fraction">$2<\/item>/g;
        s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
        s/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
        s{<attr\b[^>]*>}{ my $t=$&; $t=~s/\s+format="[^"]*"// if $t=~/name="android:/; $t }ge;
        print'
    fi
  fi
done
# the app's own R packages beside com.talredex.Mirivex (one res tree serves all three)
S=""; P="com.talredex.ui:com.fendabex.pkard.sdk"
for f in $T/aars/main/*.aar; do
  d=$T/aar/$(basename $f .aar)
  [ -d $d/res ] && S="$S -S $d/res"
  if [ -s $d/R.txt ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    P="$P${P:+:}$p"
  fi
done
# AIDL interfaces (service.IRemote, sdk.PKRemoteListener) -> Java, with Debian's aidl
G=$T/generated-sources/aidl
A=$(find src/main/aidl -name '*.aidl' 2>/dev/null | xargs -r grep -L '^parcelable' || true)
if [ -n "$A" ] && { [ ! -f $G.stamp ] || [ -n "$(find src/main/aidl -newer $G.stamp | head -1)" ]; }; then
  mkdir -p $G && aidl --lang=java -I src/main/aidl -o $G $A && touch $G.stamp
fi
# skip aapt when nothing changed (keeps R.java timestamps -> no full recompile)
if [ -f $T/app.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars -newer $T/app.ap_ | head -1)" ]; then exit 0; fi
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -A src/main/assets -S src/main/res $S --extra-packages "$P" -I "$FW" -F $T/app.ap_
