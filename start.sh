#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-in radio server (stubs/) and reads commands
# from standard input (see README). Builds first when needed.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/test-classes/com/valrevia/ntv/Start.class ] || [ ! -f target/test-classpath.txt ] || [ -n "$(find src stubs build pom.xml -newer target/test-classes/com/valrevia/ntv/Start.class -print -quit)" ]; then
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
fi
# Robolectric draws real pixels (for the screen PNGs) where its native graphics were measured to work.
GRAPHICS=LEGACY
[ "$(uname -m)" = x86_64 ] && GRAPHICS=NATIVE
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$GRAPHICS -Djava.awt.headless=true -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.valrevia.ntv.Start
