#!/usr/bin/env bash
# Starts PostgreSQL, the local Parse server (seeded once) and the stub servers. Idempotent; run as root.
set -euo pipefail
cd "$(dirname "$(readlink -f "$0")")/.."

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
health_ok() {
  node -e 'fetch("http://127.0.0.1:1337/parse/health").then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))'
}

# wait_for NAME PIDFILE CHECK...: polls CHECK for up to 60 s while the process is alive.
wait_for() {
  local name=$1 pidfile=$2; shift 2
  for _ in $(seq 120); do
    "$@" && return 0
    if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      echo "$name exited; see /tmp/$name.log" >&2; tail -20 "/tmp/$name.log" >&2; return 1
    fi
    sleep 0.5
  done
  echo "$name did not come up in 60 s; see /tmp/$name.log" >&2; return 1
}

# start NAME SCRIPT CHECK...: starts `node SCRIPT` in the background unless CHECK already passes.
start() {
  local name=$1 script=$2; shift 2
  if "$@"; then echo "$name already running"; return 0; fi
  nohup node "$script" </dev/null >"/tmp/$name.log" 2>&1 &
  echo $! >"/tmp/$name.pid"
  wait_for "$name" "/tmp/$name.pid" "$@"
  echo "$name started (pid $(cat "/tmp/$name.pid"))"
}

# PostgreSQL 15
if ! pg_lsclusters -h | awk '$1 == "15" && $2 == "main" { found = 1 } END { exit !found }'; then
  pg_createcluster 15 main
fi
if ! pg_lsclusters -h | awk '$1 == "15" && $2 == "main" && $4 == "online" { found = 1 } END { exit !found }'; then
  pg_ctlcluster 15 main start
fi
for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 0.5; done
pg_isready -h 127.0.0.1 -p 5432

psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
if [ -z "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname = 'c25k'")" ]; then
  psql_pg "CREATE ROLE c25k LOGIN PASSWORD 'c25k'"
fi
if [ -z "$(psql_pg "SELECT 1 FROM pg_database WHERE datname = 'c25k'")" ]; then
  psql_pg "CREATE DATABASE c25k OWNER c25k"
fi

# Parse server
if [ ! -d server/node_modules ]; then
  (cd server && npm ci --no-audit --no-fund)
fi
start parse-server server/index.js health_ok
node server/seed.js

# Stub servers, when present
if [ -f stubs/alwayson-server.js ]; then start alwayson-server stubs/alwayson-server.js port_open 8089; fi
if [ -f stubs/twitter-server.js ]; then start twitter-server stubs/twitter-server.js port_open 8090; fi
