#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before compiling, for Maven (run by exec-maven-plugin):
#  - puts classes.jar (+ libs/*.jar) of every AAR into target/classes (test-only AARs: target/test-classes)
#  - runs Debian's aapt over src/main/res + every AAR's res: R.java for the app package, the extra
#    package and every AAR package into target/generated-sources/r, binary resources + assets into
#    target/resources.ap_
#  - writes com/android/tools/test_config.properties, which points Robolectric at that file
# Usage: android-res.sh <project dir> <build dir> <jar tool>; needs apt packages aapt, android-framework-res
set -euo pipefail
base=$1; out=$2; jar=$3
fw=/usr/share/android-framework-res/framework-res.apk
# the other package whose R MasterActivity names; HelperManager passes it as the FileProvider authority,
# which the manifest writes as ${sharePackage}
extra_pkgs=$(grep -rhoE '[a-z][a-z0-9_.]*\.R\.id\.' "$base/src/main/java" | sed 's/\.R\.id\.$//' | grep -vx com.dorlaren | sort -u | head -1)
mkdir -p "$out"; manifest=$out/AndroidManifest.xml
sed "s/\${sharePackage}/$extra_pkgs/g" "$base/src/main/AndroidManifest.xml" > "$manifest"
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
unzip_to() {                                          # unzip is faster; jar (from the JDK) always exists
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi
}
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

res_args=(-S "$base/src/main/res"); pkgs=$extra_pkgs
while read -r aar; do                                 # aars-all.txt / aars-main.txt: from dependency:build-classpath
  d=$out/aar/$(basename "$aar" .aar)
  rm -rf "$d"; unzip_to "$aar" "$d"
  if tr ':' '\n' < "$out/aars-main.txt" | grep -qxF "$aar"; then dest=$out/classes; else dest=$out/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$dest"; done
  rm -f "$dest/META-INF/MANIFEST.MF"
  [ "$dest" = "$out/test-classes" ] && continue      # test-only AARs (androidx.test:monitor...): classes only
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects format= on an android: attr inside <declare-styleable>; aapt2 allows it
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(pkg_of "$d/AndroidManifest.xml")
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs=$pkgs:$p ;; esac
done < <(tr ':' '\n' < "$out/aars-all.txt" | grep -v '^$')

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$fw" \
  -J "$out/generated-sources/r" --extra-packages "$pkgs" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$manifest" "android_resource_apk=$out/resources.ap_" \
  "android_custom_package=$(pkg_of "$manifest")" > "$out/test-classes/com/android/tools/test_config.properties"
