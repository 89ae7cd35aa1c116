#!/bin/sh
# Starts the PBX stand-in: compiles stubs/pbx alone with javac (gson, dnsjava from ~/.m2) and runs pbx.PbxServer.
# Usage: stubs/pbx/run.sh [data file]   (console commands on stdin; type help)
cd "$(dirname "$0")/../.." || exit 1
M=${M2_REPO:-$HOME/.m2/repository}
CP=$M/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar:$M/dnsjava/dnsjava/3.5.3/dnsjava-3.5.3.jar:$M/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar
OUT=${TMPDIR:-/tmp}/pbx-classes
javac -nowarn -d "$OUT" -cp "$CP" stubs/pbx/*.java && exec java -cp "$OUT:$CP" pbx.PbxServer "${1:-stubs/pbx/pbx.json}"
