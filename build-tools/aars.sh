#!/usr/bin/env bash
# Android resource/AAR step for a Maven build (generate-sources).
# args: basedir targetdir app-package extra-packages(colon-separated) build-type
set -euo pipefail
BASE=$1; T=$2; PKG=$3; EXTRA=${4:-}; TYPE=${5:-debug}
A=$T/aar; X=$A/x; GEN=$T/generated-sources/aapt
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

extract() { # $1=aar  -> prints dir
  local aar=$1 d; d=$X/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d" -x 'jni/*' 'lint.jar' 'baseline-prof.txt' ; touch "$d/.done"
  fi
  echo "$d"
}
unpack_classes() { # $1=dir $2=destination
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x "META-INF/MANIFEST.MF" "META-INF/versions/*" "module-info.class" 2>/dev/null || true
  done; return 0
}
RES_ARGS=(); LIBS=()
IFS=: read -r -a MAIN <<< "$(cat "$A/main.txt")"
for aar in "${MAIN[@]}"; do
  [ -n "$aar" ] || continue
  d=$(extract "$aar"); unpack_classes "$d" "$T/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  LIBS+=("$d")
done
if [ -s "$A/test.txt" ]; then
  IFS=: read -r -a TEST <<< "$(cat "$A/test.txt")"
  for aar in "${TEST[@]}"; do [ -n "$aar" ] && unpack_classes "$(extract "$aar")" "$T/test-classes"; done
fi

# framework resources for aapt2 -I: resources.arsc of android-all 14 (API 34). Debian's
# android-framework-res (API 29) lacks the API 31 colours that material 1.12 names, and aapt2 2.19
# cannot read android-all 15's resources.
FW=$A/android-framework.apk
if [ ! -f "$FW" ]; then
  (cd "$A" && rm -rf fw && mkdir fw && cd fw && unzip -q -o ../android-all-aapt.jar resources.arsc AndroidManifest.xml && zip -q -0 "$FW" resources.arsc AndroidManifest.xml)
fi

rm -rf "$GEN"; mkdir -p "$GEN" "$A/flat"
# aapt2 (Debian, Android 10): compile each library's res once; expand <macro> (aapt2 2.19 predates it) first
FLATS=()
for d in "${LIBS[@]}"; do
  [ -d "$d/res" ] || continue
  f=$A/flat/$(basename "$d").zip
  if [ ! -f "$f" ]; then
    if grep -rqs '<macro ' "$d/res"; then python3 "$BASE/build-tools/expand_macros.py" "$d/res"; fi
    aapt2 compile --dir "$d/res" -o "$f"
  fi
  FLATS+=(-R "$f")
done
aapt2 compile --dir "$BASE/src/main/res" -o "$A/flat/app.zip"
# the dbSeed build makes the shipped database (src/main/assets), so it starts from an empty one
ASSETS=(-A "$BASE/src/main/assets"); [ "$TYPE" != dbSeed ] || ASSETS=()
aapt2 link -o "$A/resources.ap_" -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
  --stable-ids "$BASE/build-tools/stable-ids.txt" \
  "${FLATS[@]}" -R "$A/flat/app.zip" "${ASSETS[@]}" \
  --java "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} --output-text-symbols "$A/R.txt"

# the committed R classes (lichen, ebird.audio) hold fixed ids: warn when one did not keep its value
python3 - "$A/R.txt" "$BASE/build-tools/stable-ids.txt" <<'PY'
import sys
got = {}
for l in open(sys.argv[1]):
    p = l.split(' ', 3)
    got[(p[1], p[2])] = p[3].strip()
for l in open(sys.argv[2]):
    name, want = l.strip().split(' = ')
    typ, res = name.split(':', 1)[1].split('/')
    have = got.get((typ, res.replace('.', '_')))
    if have is None or int(have, 16) != int(want, 16):
        print(f'aars.sh: WARNING {typ}/{res} is {have}, stable id {want}', file=sys.stderr)
PY

# R classes of the libraries: only the symbols of each library's R.txt, with the app's final values (as AGP does)
python3 - "$A/R.txt" "$GEN" "${LIBS[@]}" <<'PY'
import sys, os, re
rtxt, gen, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
vals = {}
for l in open(rtxt):
    p = l.rstrip('\n').split(' ', 3)
    vals[(p[1], p[2])] = (p[0], p[3])
done = set()
for d in libs:
    man = os.path.join(d, 'AndroidManifest.xml'); rt = os.path.join(d, 'R.txt')
    if not os.path.exists(man) or not os.path.exists(rt) or os.path.getsize(rt) == 0: continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    if pkg in done: continue
    done.add(pkg)
    by = {}
    for l in open(rt):
        p = l.split(' ', 3)
        if len(p) < 3: continue
        k = (p[1], p[2])
        if k in vals: by.setdefault(p[1], []).append((p[2],) + vals[k])
    out = [f'package {pkg};\n\npublic final class R {{']
    for typ in sorted(by):
        out.append(f'  public static final class {typ} {{')
        for name, jt, v in by[typ]:
            v = v.strip()
            if jt == 'int[]': out.append(f'    public static final int[] {name} = {v};')
            else: out.append(f'    public static final int {name} = {v};')
        out.append('  }')
    out.append('}')
    pd = os.path.join(gen, *pkg.split('.')); os.makedirs(pd, exist_ok=True)
    if os.path.exists(os.path.join(pd, 'R.java')): continue   # an app package wins
    open(os.path.join(pd, 'R.java'), 'w').write('\n'.join(out) + '\n')
print(f'aars.sh: R classes for {len(done)} library packages')
PY

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
P
