#!/usr/bin/env bash
# Android build step for a Maven-only build (no Gradle, no Android SDK), run by exec-maven-plugin in
# generate-sources. Maven has already resolved every AAR (direct and transitive) and written their
# paths, in class path order, to two files (maven-dependency-plugin build-classpath):
#   MAIN_LIST  AARs of scope compile/runtime
#   ALL_LIST   AARs of every scope (adds test-only ones such as androidx.test:monitor)
# This script
#   1. unpacks each AAR once into target/android/aars/<groupId path>/<artifactId>/<version>/
#   2. copies the classes of classes.jar and libs/*.jar into target/classes (main AARs) or
#      target/test-classes (test-only AARs): javac and surefire both read those directories
#   3. runs aapt v1 (Debian "aapt") on the project's res/ merged with the main AARs' res/,
#      against the API 29 framework-res.apk, writing R.java for the project package and for every
#      library package (--extra-packages), R.txt and the resource APK Robolectric loads.
# Each step is skipped when its inputs are unchanged, so a warm build does not recompile R.java.
#
# BASEDIR is the folder holding AndroidManifest.xml and res/ (src/main).
# usage: android-aars.sh BASEDIR LOCAL_REPO MAIN_LIST ALL_LIST CLASSES_DIR TEST_CLASSES_DIR GEN_DIR OUT_DIR
set -euo pipefail

BASEDIR=$1 LOCAL_REPO=$2 MAIN_LIST=$3 ALL_LIST=$4 CLASSES_DIR=$5 TEST_CLASSES_DIR=$6 GEN_DIR=$7 OUT_DIR=$8
AAR_DIR=$OUT_DIR/aars
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
SELF_HASH=$(md5sum "$0" | cut -d' ' -f1)

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-aars.sh: '$AAPT' or $FRAMEWORK_RES is missing: apt-get install aapt android-framework-res" >&2
  exit 1
fi

extract() { # extract ZIP DEST
  local zip=$1 dest=$2
  mkdir -p "$dest"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$zip" -d "$dest"
  else # no unzip: the JDK's jar tool is always there (slower, extracts everything)
    (cd "$dest" && jar xf "$zip")
  fi
}

read_list() { # a build-classpath file: paths separated by ':'
  [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true
}
unpacked_dir() { # /repo/androidx/core/core/1.6.0/core-1.6.0.aar -> $AAR_DIR/androidx/core/core/1.6.0
  local rel=${1#"$LOCAL_REPO"/}
  echo "$AAR_DIR/$(dirname "$rel")"
}

mapfile -t MAIN_AARS < <(read_list "$MAIN_LIST")
mapfile -t ALL_AARS < <(read_list "$ALL_LIST")
TEST_AARS=()
for aar in "${ALL_AARS[@]}"; do
  case " ${MAIN_AARS[*]} " in *" $aar "*) ;; *) TEST_AARS+=("$aar") ;; esac
done

# 1. unpack
for aar in "${ALL_AARS[@]}"; do
  dir=$(unpacked_dir "$aar")
  if [ ! -f "$dir/.unpacked-$SELF_HASH" ]; then
    rm -rf "$dir"
    extract "$aar" "$dir"
    touch "$dir/.unpacked-$SELF_HASH"
  fi
done

# 2. classes
copy_classes() { # copy_classes DEST_DIR AAR...
  local dest=$1; shift
  local stamp="$dest/META-INF/aar-classes.txt"
  local want; want=$(printf '%s\n' "$SELF_HASH" "$@")
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$want" ]; then return; fi
  for aar in "$@"; do
    dir=$(unpacked_dir "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$dest"; fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  mkdir -p "$dest/META-INF" && printf '%s\n' "$want" > "$stamp"
}
copy_classes "$CLASSES_DIR" "${MAIN_AARS[@]}"
copy_classes "$TEST_CLASSES_DIR" "${TEST_AARS[@]}"

# 3. aapt
RES_ARGS=(-S "$BASEDIR/res")  # first -S wins: the project overrides the libraries
PACKAGES=()
for aar in "${MAIN_AARS[@]}"; do
  dir=$(unpacked_dir "$aar")
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  # Only libraries compiled against an R class (non-empty R.txt) need one.
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done
EXTRA_PACKAGES=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)

mkdir -p "$OUT_DIR/assets"
[ -d "$BASEDIR/assets" ] && cp -R "$BASEDIR/assets/." "$OUT_DIR/assets/"

STAMP=$( { echo "$SELF_HASH $EXTRA_PACKAGES"; printf '%s\n' "${RES_ARGS[@]}";
           cd "$BASEDIR" && find AndroidManifest.xml res $( [ -d assets ] && echo assets ) -type f -exec md5sum {} + | sort; } \
         | md5sum | cut -d' ' -f1)
if [ -f "$OUT_DIR/aapt.stamp" ] && [ "$(cat "$OUT_DIR/aapt.stamp")" = "$STAMP" ] \
   && [ -f "$OUT_DIR/resources.ap_" ] && [ -d "$GEN_DIR" ]; then
  echo "android-aars.sh: ${#MAIN_AARS[@]} main + ${#TEST_AARS[@]} test AARs; resources up to date"
  exit 0
fi

rm -rf "$GEN_DIR" && mkdir -p "$GEN_DIR"
AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay
  -M "$BASEDIR/AndroidManifest.xml"
  "${RES_ARGS[@]}"
  -A "$OUT_DIR/assets"
  -I "$FRAMEWORK_RES"
  -J "$GEN_DIR"
  --extra-packages "$EXTRA_PACKAGES"
  --output-text-symbols "$OUT_DIR"
  -F "$OUT_DIR/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$OUT_DIR/aapt-command.txt"
"${AAPT_CMD[@]}"
echo "$STAMP" > "$OUT_DIR/aapt.stamp"
echo "android-aars.sh: ${#MAIN_AARS[@]} main + ${#TEST_AARS[@]} test AARs; aapt wrote $(find "$GEN_DIR" -name R.java | wc -l) R.java files"
