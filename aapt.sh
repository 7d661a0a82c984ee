#!/bin/sh
# Compiles src/main/res with Debian's aapt against the AndroidX/Material AARs; unzips the AAR classes onto the class path.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes     # AAR classes -> class path
  if [ -d "$d/res" ]; then
    # aapt1 dialect: <id name=x/> -> <item type="id" .../>; no format on android: attrs in styleables;
    # android:lStar (API 31) is not in API 29's framework-res: drop it here, put it back into the R classes below
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
         -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<attr name="android:lStar"/>##g' {} +
    RES="$RES -S $d/res"
  fi
  [ -s "$d/R.txt" ] && PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > "${a%.aar}.jar" && unzip -qo "${a%.aar}.jar" -d $T/test-classes
done
# aapt1 can't resolve forward @id refs in library layouts: declare every id from the AARs' R.txt
mkdir -p $T/aar-ids/values
{ echo '<resources>'; cat $T/aar/*/R.txt | awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' | sort -u; echo '</resources>'; } > $T/aar-ids/values/ids.xml
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -S $T/aar-ids -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --custom-package org.allelor.app --extra-packages "$PKGS" -F $T/resources.ap_
# Re-add android:lStar (public id 0x01010647 since API 31) to styleable ColorStateListItem in every generated R, as
# aapt2 against API 31+ would: id inserted in sorted order, later indices shifted, field ColorStateListItem_android_lStar
# added (androidx.core's ColorStateListInflaterCompat reads it on API 31+). Fails unless every old field is remapped.
if grep -qs 'styleable ColorStateListItem_android_lStar ' $T/aar/*/R.txt; then
 for r in $(find $T/generated-sources/r -name R.java); do
  awk -v S=ColorStateListItem -v A=android_lStar -v ID=0x01010647 '
    index($0, "public static final int[] " S " = {") { print; arr = 1; ids = ""; next }
    arr && /};/ { arr = 0; n = split(ids, a, " "); j = 0
      for (i = 1; i <= n; i++) { if (a[i] == ID) exit 2; if (pos == "" && a[i] > ID) { b[++j] = ID; pos = j - 1 }
                                 b[++j] = a[i]; map[i - 1] = j - 1 }
      if (pos == "") { b[++j] = ID; pos = j - 1 }
      s = b[1]; for (i = 2; i <= j; i++) s = s ", " b[i]
      print "            " s; print; print "        public static int " S "_" A " = " pos ";"; next }
    arr { x = $0; gsub(/[^0-9a-fx]+/, " ", x); ids = ids " " x; next }
    index($0, "public static int " S "_") && match($0, /= [0-9]+;/) {
      o = substr($0, RSTART + 2, RLENGTH - 3); if (!(o in map)) exit 3; sub(/= [0-9]+;/, "= " map[o] ";"); m++ }
    { print }
    END { if (m != n || n == 0) { print FILENAME ": " S " not patched (" m "/" n ")" > "/dev/stderr"; exit 4 } }
  ' "$r" > "$r.tmp" || exit 1
  mv "$r.tmp" "$r"
 done
fi
# The committed R.java is compiled, not aapt's; fail if any of its ids differs from what aapt assigned.
syms() { sed -n -e 's/.*static final class \([a-z]*\).*/C \1/p' \
                -e 's/.*public static int \([A-Za-z0-9_]*\) *= *\([0-9a-fx]*\);.*/\1 \2/p' "$1" |
         awk '$1=="C"{c=$2; next} {v=$2; if (v !~ /^0x/) v=sprintf("0x%08x", v); print c "/" $1 " " v}' | sort; }
GEN=$T/generated-sources/r/org/allelor/app/R.java
syms src/main/java/org/allelor/app/R.java > $T/r-committed.txt
syms $GEN > $T/r-aapt.txt
rm $GEN
BAD=$(comm -23 $T/r-committed.txt $T/r-aapt.txt)
[ -z "$BAD" ] || { echo "R.java ids not assigned by aapt (fix res/values/public.xml):"; echo "$BAD"; exit 1; }
