#!/bin/bash
# Starts the backend and the stand-ins, loads the sample data, and starts MainActivity under
# Robolectric as the host (src/test/java/com/evdatra/coffee/StartExample.java): it saves a
# screenshot of the first screen as target/start-screen.png and prints the texts it shows.
set -e
cd "$(dirname "$0")/.."
source scripts/backend.sh
(cd server && node load-sample.js)
mvn -B -q test -Dstub.port=$STUB_PORT -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
