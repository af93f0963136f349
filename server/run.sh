#!/usr/bin/env bash
# Wific's Parse backend on this machine: PostgreSQL 15 + parse-server on 127.0.0.1:1337.
# Usage: server/run.sh [start|stop]   (default start; run as root; idempotent)
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
LOG="$DIR/parse-server.log"
PIDFILE="$DIR/parse-server.pid"
HEALTH="http://127.0.0.1:1337/parse/health"

healthy() { curl -fsS --max-time 3 "$HEALTH" 2>/dev/null | grep -q '"ok"'; }
psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }

start() {
  if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  fi
  if ! command -v curl >/dev/null 2>&1; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y curl
  fi
  if [ ! -d "$DIR/node_modules/parse-server" ]; then
    (cd "$DIR" && npm ci --no-audit --no-fund)
  fi

  if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
    pg_ctlcluster 15 main start
  fi
  for _ in $(seq 30); do
    runuser -u postgres -- pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
  done
  if [ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='wific'")" != 1 ]; then
    psql_pg -c "CREATE ROLE wific LOGIN PASSWORD 'wific'"
  fi
  if [ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='wific'")" != 1 ]; then
    psql_pg -c "CREATE DATABASE wific OWNER wific"
  fi

  if healthy; then
    echo "parse-server already answers at $HEALTH"
    return 0
  fi
  cd "$DIR"
  nohup node node_modules/parse-server/bin/parse-server config.js >>"$LOG" 2>&1 </dev/null &
  echo $! >"$PIDFILE"
  for _ in $(seq 90); do
    if healthy; then
      echo "parse-server started (pid $(cat "$PIDFILE")), $HEALTH ok"
      return 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then break; fi
    sleep 1
  done
  echo "parse-server did not become healthy; tail of $LOG:" >&2
  tail -n 40 "$LOG" >&2
  return 1
}

stop() {
  if [ -f "$PIDFILE" ]; then
    pid="$(cat "$PIDFILE")"
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
      kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$PIDFILE"
    echo "parse-server stopped"
  else
    echo "no $PIDFILE: nothing to stop"
  fi
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
