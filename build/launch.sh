#!/usr/bin/env bash
# Starts the app under Robolectric on the console (net.evvotec.twofactor.Launcher, under src/test).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStoreType=JKS \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" net.evvotec.twofactor.Launcher
