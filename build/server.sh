#!/usr/bin/env bash
# Starts the two-factor API server stand-in (stubs/server) on the app's api_host setting.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.server.TwoFactorServer
