#!/usr/bin/env bash
# Builds the library and runs every test from a clean checkout: `bash build.sh` (extra arguments go to Maven,
# default `test`). androidx.core and androidx.test:monitor (which Robolectric needs) are served only as AARs,
# so their classes.jar files are extracted into lib/ first.
set -euo pipefail
cd "$(dirname "$0")"
extract() { # group artifact version: lib/<artifact>-<version>-classes.jar from the AAR
    local jar_path="lib/$2-$3-classes.jar"
    if [ ! -f "$jar_path" ]; then
        mkdir -p lib
        (cd /tmp && mvn -B -q dependency:copy -Dartifact="$1:$2:$3:aar" -DoutputDirectory="$OLDPWD/lib")
        (cd lib && jar xf "$2-$3.aar" classes.jar && mv classes.jar "$2-$3-classes.jar" && rm "$2-$3.aar")
    fi
}
extract androidx.core core 1.9.0
extract androidx.test monitor 1.8.0
if [ $# -eq 0 ]; then set -- test; fi
mvn -B "$@"
