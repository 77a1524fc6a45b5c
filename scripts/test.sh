#!/bin/bash
# Installs what is missing, starts PostgreSQL, parse-server and the stand-ins, loads the sample
# data, then builds the app and runs its tests.
set -e
cd "$(dirname "$0")/.."
source scripts/backend.sh
(cd server && node load-sample.js)
mvn -B test -Dstub.port=$STUB_PORT
