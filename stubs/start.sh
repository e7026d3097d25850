#!/usr/bin/env bash
# The start: builds the app, then runs it on the phone stand-in (Robolectric, stubs/oven/Phone.java)
# with the oven stand-in in range. Commands come from standard input, one a line; the screen is
# printed after each. Start words: bluetooth-off, location-off, ask-permission.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.galtalin.reflowoven.Phone "$@"
