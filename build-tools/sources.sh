#!/usr/bin/env bash
# Lays out the sources that the build compiles, in target/src: every file of src/main/java that
# build-tools/left-out.txt does not name, and the stand-ins of stubs/java; writes the BuildConfig
# classes that the code reads. args: basedir targetdir build-type
set -euo pipefail
BASE=$1; T=$2; TYPE=$3
S=$T/src
rm -rf "$S"; mkdir -p "$S"
# kapt regenerates Hilt's classes each build: a sentinel of an earlier build in target/classes
# would make Hilt skip the app's component
# Dagger also skips a factory or injector whose class an earlier build left in target/classes, and
# javac's rebuild then deletes that class: so the classes of the earlier kapt sources go first
if [ -d "$T/generated-sources/kapt/compile" ]; then
  (cd "$T/generated-sources/kapt/compile" && find . -name '*.java') | while read -r f; do
    c="$T/classes/${f#./}"; c=${c%.java}
    rm -f "$c.class" "$c"\$*.class
  done
fi
rm -rf "$T/generated-sources/kapt" "$T/classes/dagger/hilt/internal/processedrootsentinel"
python3 - "$BASE" "$S" <<'PY'
import os, sys
base, dest = sys.argv[1], sys.argv[2]
out = set()
for line in open(os.path.join(base, 'build-tools', 'left-out.txt'), encoding='utf-8'):
    line = line.split('#', 1)[0].strip()
    if line: out.add(line)
for root in ('src/main/java', 'stubs/java'):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), top)
            if root == 'src/main/java' and rel in out: continue
            to = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(to), exist_ok=True)
            os.symlink(os.path.join(d, f), to)
PY
for pkg in edu.nornedor.birds.ebird edu.nornedor.birds.ebirdcore; do
  d=$S/${pkg//.//}; mkdir -p "$d"
  printf 'package %s;\n\npublic final class BuildConfig {\n  public static final String BUILD_TYPE = "%s";\n}\n' "$pkg" "$TYPE" > "$d/BuildConfig.java"
done
