#!/bin/sh
# Android resource step for a plain Maven build (run by exec-maven-plugin in generate-sources).
#   android-res.sh AAPT FRAMEWORK_RES_APK SRC_MAIN BUILD_DIR
# Input : BUILD_DIR/aar-files/*.aar  (copied there by maven-dependency-plugin:copy-dependencies)
#         SRC_MAIN/AndroidManifest.xml, SRC_MAIN/res, optional SRC_MAIN/assets
# Output: BUILD_DIR/classes/...             classes.jar (+ libs/*.jar) of every AAR, for javac + surefire
#         BUILD_DIR/generated-sources/r/... R.java for the app (final ids) and for every library package
#                                           that ships an R.txt (its symbols only, same ids)
#         BUILD_DIR/app.ap_                 binary resources (resources.arsc + compiled XML + manifest) for Robolectric
# Needs: unzip, sed, find, and Debian's aapt (v1) + android-framework-res.
set -eu
aapt=$1 framework=$2 src=$3 build=$4
command -v "$aapt" >/dev/null && command -v unzip >/dev/null && [ -f "$framework" ] ||
  { echo "need aapt, unzip and $framework: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
work=$build/aar gen=$build/generated-sources/r classes=$build/classes
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$classes"

set --                                   # "$@" collects the -S options of the libraries
for f in "$build"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d=$work/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -e "$j" ] || continue
    unzip -q -o "$j" -d "$classes"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then set -- "$@" -S "$d/res"; fi
done

# AARs are built by AAPT2; aapt v1 rejects three of its constructs. Rewrite them (semantics unchanged):
#  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format=".." name="android:x"/>  -> <attr name="android:x"/>     ("Attribute android:x has already been defined")
#  "@id/x" forward references in layouts -> "@+id/x"                    ("No resource found that matches the given name")
find "$work" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find "$work" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

if [ -d "$src/assets" ]; then set -- "$@" -A "$src/assets"; fi
# App res first = highest priority; library res are overlays (--auto-add-overlay adds their new resources).
"$aapt" package -f -m --auto-add-overlay \
  -M "$src/AndroidManifest.xml" \
  -I "$framework" \
  -S "$src/res" "$@" \
  -J "$gen" \
  --output-text-symbols "$build" \
  -F "$build/app.ap_"

# R classes of the libraries, as AGP does it: for every library package, the symbols listed in its
# R.txt(s), with the final ids of the merged table ($build/R.txt). (aapt --extra-packages would
# instead copy the whole table into every package: ~2 MB of Java each, 4x slower to compile.)
rm -rf "$build/r-symbols"; mkdir -p "$build/r-symbols"
for d in "$work"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  cat "$d/R.txt" >> "$build/r-symbols/$pkg"
done
for s in "$build"/r-symbols/*; do
  [ -e "$s" ] || continue
  pkg=$(basename "$s") dir=$gen/$(basename "$s" | tr . /)
  [ -e "$dir/R.java" ] && continue                    # the app's own R, written by aapt
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      if (!($2 in body)) types[++n] = $2
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
    }' "$s" "$build/R.txt" > "$dir/R.java"
done
