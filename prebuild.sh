#!/usr/bin/env bash
# Puts the classes of the androidx AARs on Maven's class path: fetches each AAR, merges their
# classes.jar files plus generated R classes into one jar, installs it as
# local.aar:androidx-aar-classes:1 (jar), and links the AARs' resources with Debian's aapt into
# target/aar-work/resources.ap_ for Robolectric (src/test/resources/com/android/tools/test_config.properties).
# Run before mvn, with the same extra mvn args, e.g.
#   ./prebuild.sh -Dmaven.repo.local=/some/repo
set -euo pipefail
cd "$(dirname "$0")"
W=target/aar-work
rm -rf "$W" && mkdir -p "$W/classes" "$W/r-src"

# The AAR part of the androidx graph, resolved by hand once (Gradle-style "highest version wins").
AARS="
androidx.activity:activity:1.9.3
androidx.activity:activity-compose:1.9.3
androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6
androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6
androidx.compose.ui:ui-geometry-android:1.7.6
androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6
androidx.compose.ui:ui-unit-android:1.7.6
androidx.compose.ui:ui-util-android:1.7.6
androidx.core:core:1.13.1
androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate:1.2.1
androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.test:monitor:1.8.0
androidx.test:core:1.7.0
androidx.test:runner:1.7.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.services:storage:1.6.0
androidx.compose.ui:ui-test-android:1.7.6
androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.compose.ui:ui-test-manifest:1.7.6
"

# 1. fetch the AARs, non-transitively, in one Maven call
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  for c in $AARS; do IFS=: read -r g a v <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$W/pom.xml"
mvn -B -q -f "$W/pom.xml" dependency:copy-dependencies -DoutputDirectory=aars "$@"

# 2. merge every classes.jar; keep each AAR's R.txt, res/ and package name
for aar in "$W"/aars/*.aar; do
  d="$W/x/$(basename "$aar" .aar)"; mkdir -p "$d"
  unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$W/classes"
  [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$d/package"
done

# 3. resource ids, one per (type, name) across all AARs (the ids are used as View tags, so they must
#    not collide), and a resources apk (library strings, ...), linked by Debian's aapt (v1),
#    which knows neither aapt2's <id/> tag nor API 31+ framework attributes such as android:lStar
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$W"/x/*/res/values*/*.xml
res=(); for r in "$W"/x/*/res; do res+=(-S "$r"); done
mkdir -p "$W/sym"
aapt package -f --auto-add-overlay --non-constant-id -M src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F "$W/resources.ap_" -J "$W/sym" --output-text-symbols "$W/sym"
awk '$2 != "styleable" { print $2, $3, $4 }' "$W/sym/R.txt" > "$W/ids.txt"

# 4. an R class per AAR package with that AAR's symbols; styleable arrays rebuilt from attr names
for d in "$W"/x/*/; do
  [ -s "$d/package" ] || continue
  pkg=$(cat "$d/package"); out="$W/r-src/${pkg//.//}"; mkdir -p "$out"
  awk -v pkg="$pkg" '
    FILENAME == ARGV[1] { id[$1" "$2] = $3; next }
    FNR == 1 { pass++ }
    pass == 1 && $1 == "int[]" { cur = $3; n[cur] = NF - 5 }
    pass == 1 && $1 == "int" && $2 == "styleable" { elem[cur, $4] = substr($3, length(cur) + 2) }
    pass == 1 { next }
    $1 == "int[]" { v = ""
      for (i = 0; i < n[$3]; i++) { x = $(5 + i); sub(/,$/, "", x); a = "attr " elem[$3, i]
        v = v (i ? "," : "") (x != "0x0" ? x : a in id ? id[a] : "0") }
      body[$2] = body[$2] "    public static int[] " $3 " = {" v "};\n"; next }
    $2 == "styleable" { body[$2] = body[$2] "    public static int " $3 " = " $4 ";\n"; next }
    { k = $2" "$3; body[$2] = body[$2] "    public static int " $3 " = " (k in id ? id[k] : 0) ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (k in body) print "  public static final class " k " {\n" body[k] "  }"
          print "}" }' "$W/ids.txt" "$d/R.txt" "$d/R.txt" > "$out/R.java"
done
javac -nowarn --release 8 -d "$W/classes" $(find "$W/r-src" -name R.java)

# 5. one jar, installed under a fixed coordinate
(cd "$W/classes" && jar cf ../androidx-aar-classes.jar .)
mvn -B -q install:install-file -Dfile="$W/androidx-aar-classes.jar" -DgroupId=local.aar \
  -DartifactId=androidx-aar-classes -Dversion=1 -Dpackaging=jar "$@"
echo "prebuild: $(ls "$W"/aars/*.aar | wc -l) AARs -> $W/androidx-aar-classes.jar (installed as local.aar:androidx-aar-classes:1)"
