#!/usr/bin/env bash
# Builds the app and starts it under Robolectric. Typed input comes on standard input, one command a line
# (see README); spoken lines and screenshots come out.
set -e
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test -pl 001_com -am >&2
cd 001_com
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/start-classpath.txt)" \
    com.torrato.ddz.StartSession
