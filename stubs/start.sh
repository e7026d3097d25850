#!/usr/bin/env bash
# The start: builds the app, then runs it on the phone stand-in (Robolectric, stubs/oven/Phone.java)
# with the oven stand-in in range. Commands come from standard input, one a line; the screen is
# printed after each. Start words: bluetooth-off, location-off, ask-permission.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/classpath.txt </dev/null >"$log" 2>&1 || { cat "$log" >&2; exit 1; }
rm -f "$log"
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.galtalin.reflowoven.Phone "$@"
