#!/bin/bash
# Installs what the app's runs and tests need, then starts PostgreSQL with PostGIS, parse-server
# (server/) and the feed and Twitter stand-ins (stubs/server/) on this machine, if not running.
# Sourced by test.sh and start.sh from the project's root.
set -e
STUB_PORT=${STUB_PORT:-8089}
mkdir -p target

need=""
for p in aapt android-framework-res fonts-roboto-unhinted postgresql-15 postgresql-15-postgis-3 curl; do
  dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
command -v mvn >/dev/null || need="$need maven"
command -v npm >/dev/null || need="$need nodejs npm"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

pg_ctlcluster 15 main start 2>/dev/null || true
until pg_isready -q -h localhost; do sleep 1; done
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='coffee'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE coffee LOGIN SUPERUSER PASSWORD 'coffee'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='coffee'\"" | grep -q 1 ||
  su postgres -c "createdb -O coffee coffee"
su postgres -c "psql -q -d coffee -c 'CREATE EXTENSION IF NOT EXISTS postgis'"

[ -d server/node_modules/parse-server ] || (cd server && npm ci --no-audit --no-fund --loglevel=error)

up() { curl -s -o /dev/null -w '%{http_code}' "$1" | grep -qv '^000$'; }
if ! up http://localhost:1337/parse/health; then
  (cd server && nohup node index.js > ../target/parse-server.log 2>&1 &)
fi
if ! up http://localhost:$STUB_PORT/; then
  nohup java stubs/server/StandIns.java $STUB_PORT ${FEED_FILE:-stubs/server/feed.xml} > target/stand-ins.log 2>&1 &
fi
for i in $(seq 1 120); do
  up http://localhost:1337/parse/health && up http://localhost:$STUB_PORT/ && break
  sleep 1
done
curl -sf http://localhost:1337/parse/health >/dev/null || { cat target/parse-server.log; exit 1; }
