#!/usr/bin/env bash
# Starts the stand-in game server (stubs/server) on port $1 (default 8080); stops with Ctrl-C.
set -e
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" stubserver.StubServer "${1:-8080}"
