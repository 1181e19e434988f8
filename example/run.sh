#!/usr/bin/env bash
# Runs the example against the stand-ins: example/run.sh EMAIL [--proxy USER:PASSWORD]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standin.p12 \
	-Djavax.net.ssl.trustStorePassword=changeit \
	-cp "target/classes:target/test-classes:$(cat target/classpath.txt)" example.Example "$@"
