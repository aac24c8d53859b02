#!/usr/bin/env bash
# Builds FileExplorer if needed and opens it in MicroEmulator's Swing window. The phone's roots C:
# and E: are run/home/.microemulator/filesystem/C: and E:; settings (RMS) are kept in files there.
set -euo pipefail
cd "$(dirname "$0")"
home="$PWD/run/home"
mkdir -p "$home/.microemulator/filesystem/C:" "$home/.microemulator/filesystem/E:"
mvn -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Duser.home="$home" -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem --rms file --appclassloader system --propertiesjad FileExplorer.jad FileExplorerMidlet
