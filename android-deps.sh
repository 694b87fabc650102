#!/bin/sh
# Run by pom.xml before the app module: Maven puts no AAR on a class path, so this resolves the
# "deps" profile of pom.xml, keeps the highest version of each artifact, stores each AAR's
# classes.jar as that artifact's jar, makes the R classes and the resource table with aapt, and
# writes the flat POMs zerocode-main-deps and zerocode-test-deps that app/pom.xml depends on.
set -e
repo=$1
out=target/deps
own=$repo/ch/fenvabex/zerocode
stamp="$PWD $(cat pom.xml android-deps.sh src/main/AndroidManifest.xml | cksum)"
[ -f $out/res.apk ] && [ "$(cat $own/stamp 2>/dev/null)" = "$stamp" ] && exit 0
rm -rf $out
mkdir -p $out/aar $out/gen $out/r/com/android/tools
mvn -B -q -N -P deps org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile=$out/tree.txt
# "group:artifact version main|test": the highest version, main when any path reaches it outside tests
sed '1d; s/^[-|+\\ (]*//; s/[ )].*//' $out/tree.txt | awk -F: '{print $1":"$2, $4, $5}' | sort -k1,1 -k2,2V |
  awk '$1 != k { if (k) print k, v, s; k = $1; s = "test" } { v = $2; if ($3 != "test") s = "main" }
       END { print k, v, s; print "ch.fenvabex.zerocode:zerocode-r 1.0 main" }' > $out/list
dep() { # group artifact version [type]
  echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version><type>${4:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
}
pom() { # artifactId packaging [dependencies]
  mkdir -p $own/$1/1.0
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>ch.fenvabex.zerocode</groupId><artifactId>$1</artifactId><version>1.0</version><packaging>$2</packaging><dependencies>$3</dependencies></project>" > $own/$1/1.0/$1-1.0.pom
}
aars=""
while read ga v s; do
  g=${ga%:*} a=${ga#*:}
  dir=$repo/$(echo $g | tr . /)/$a/$v
  if grep -qs '<packaging>aar</packaging>' $dir/$a-$v.pom; then aars="$aars $g:$a:$v"; fi
done < $out/list
echo "<project><modelVersion>4.0.0</modelVersion><groupId>ch.fenvabex.zerocode</groupId><artifactId>aars</artifactId><version>1.0</version><dependencies>$(for c in $aars; do IFS=:; dep $c aar; unset IFS; done)</dependencies></project>" > $out/aars.xml
mvn -B -q -f $out/aars.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve
for c in $aars; do
  g=${c%%:*} v=${c##*:} a=${c#*:}; a=${a%:*}
  dir=$repo/$(echo $g | tr . /)/$a/$v
  unzip -q -o $dir/$a-$v.aar -d $out/aar/$g.$a
  if [ -f $out/aar/$g.$a/classes.jar ]; then cp $out/aar/$g.$a/classes.jar $dir/$a-$v.jar; fi
done
# aapt v1 links against framework-res of API 29: drop lStar and spell ids the old way
find $out/aar -path '*/res/values*' -name '*.xml' | xargs sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/g'
res=""
for d in $out/aar/*/res; do res="$res -S $d"; done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/res.apk -J $out/gen --extra-packages $pkgs
javac -nowarn -d $out/r $(find $out/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ch.fenvabex.zerocode\n' \
  "$PWD/$out/res.apk" "$PWD/src/main/AndroidManifest.xml" > $out/r/com/android/tools/test_config.properties
pom zerocode-r jar
jar cf $own/zerocode-r/1.0/zerocode-r-1.0.jar -C $out/r .
for s in main test; do
  pom zerocode-$s-deps pom "$(while read ga v scope; do [ $scope = $s ] && dep ${ga%:*} ${ga#*:} $v; done < $out/list)"
done
echo "$stamp" > $own/stamp
