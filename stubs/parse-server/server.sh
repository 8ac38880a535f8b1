#!/usr/bin/env bash
# Stands in for the app's Parse cloud: starts or stops PostgreSQL (+PostGIS, run as a non-root
# user) and parse-server (index.js) on localhost, and creates the test user.
#   bash stubs/parse-server/server.sh start|stop
# The app reaches it with -Dparse.server=http://127.0.0.1:1337/parse (or PARSE_SERVER_URL).
set -euo pipefail
cd "$(dirname "$0")"
DIR=${PARSE_STANDIN_DIR:-/tmp/parse-standin}
PG_PORT=${PG_PORT:-5433}
export PARSE_PORT=${PARSE_PORT:-1337}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-local-master-key}
export PARSE_DATABASE_URI="postgres://parse@127.0.0.1:$PG_PORT/parse"
export PARSE_LOGS_FOLDER="$DIR/logs"
URL="http://127.0.0.1:$PARSE_PORT/parse"
TEST_USER=tester TEST_PASSWORD=test-password
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

# PostgreSQL refuses to run as root: then it runs as the "postgres" user.
as_pg() { if [ "$(id -u)" = 0 ]; then (cd "$DIR" && runuser -u postgres -- "$@"); else "$@"; fi; }

start() {
  mkdir -p "$DIR"
  [ "$(id -u)" = 0 ] && chown postgres "$DIR"
  if [ ! -f "$DIR/pg/PG_VERSION" ]; then
    as_pg "$PG_BIN/initdb" -D "$DIR/pg" -U parse --auth=trust >"$DIR/initdb.log"
  fi
  as_pg "$PG_BIN/pg_ctl" -D "$DIR/pg" status >/dev/null ||
    as_pg "$PG_BIN/pg_ctl" -D "$DIR/pg" -l "$DIR/pg.log" -w \
      -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -k $DIR" start
  as_pg "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U parse -d postgres -tAc \
    "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 ||
    as_pg "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U parse parse
  PGOPTIONS=--client-min-messages=warning as_pg "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U parse -d parse -qc "CREATE EXTENSION IF NOT EXISTS postgis"
  if ! curl -sf "$URL/health" >/dev/null; then
    nohup node index.js >"$DIR/parse-server.log" 2>&1 &
    echo $! >"$DIR/parse-server.pid"
  fi
  for _ in $(seq 60); do
    curl -sf "$URL/health" >/dev/null && break
    sleep 1
  done
  curl -sf "$URL/health" >/dev/null || { cat "$DIR/parse-server.log"; exit 1; }
  # the test user (signed up once; later starts find it)
  curl -s -X POST -H "X-Parse-Application-Id: PARSE_APP_ID" -H "Content-Type: application/json" \
    -d "{\"username\":\"$TEST_USER\",\"password\":\"$TEST_PASSWORD\",\"first_name\":\"Test\",\"last_name\":\"Runner\"}" \
    "$URL/users" >/dev/null
  echo "parse-server: $URL (test user $TEST_USER / $TEST_PASSWORD)"
}

stop() {
  if [ -f "$DIR/parse-server.pid" ]; then
    kill "$(cat "$DIR/parse-server.pid")" 2>/dev/null || true
    rm -f "$DIR/parse-server.pid"
  fi
  [ -f "$DIR/pg/postmaster.pid" ] && as_pg "$PG_BIN/pg_ctl" -D "$DIR/pg" -m fast -w stop || true
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
