#!/usr/bin/env bash
# Runs the settlement service on the chain stand-in.
#   bash stubs/run.sh start   start the chain stand-in (unless one runs), then the service
#   bash stubs/run.sh test    start a fresh chain stand-in, build and run all tests, stop the chain
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
service="$here/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -n 1)}
export PATH="$JAVA_HOME/bin:$PATH"

[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)

chain_up() {
  curl -sf -H 'content-type: application/json' -d '{"jsonrpc":"2.0","id":1,"method":"eth_chainId","params":[]}' \
    "http://127.0.0.1:${CHAIN_PORT:-8545}" > /dev/null
}

start_chain() {
  rm -f "$here/out/chain.yml"
  # a new chain starts at block 0: heights stored for the old one no longer apply
  rm -rf "$service/data"
  # a session of its own: the terminal's Ctrl-C stops the service, not the chain
  setsid node "$here/chain.js" > "$here/out.log" 2>&1 &
  chain_pid=$!
  for _ in $(seq 120); do
    [ -f "$here/out/chain.yml" ] && return 0
    kill -0 "$chain_pid" 2> /dev/null || { cat "$here/out.log"; exit 1; }
    sleep 1
  done
  echo "chain stand-in did not start"; exit 1
}

case "${1:-}" in
  start)
    chain_up || start_chain
    cd "$service" && exec mvn -B -q spring-boot:run
    ;;
  test)
    chain_up && { echo "stop the running chain stand-in first"; exit 1; }
    start_chain
    trap 'kill $chain_pid; wait $chain_pid || true' EXIT
    cd "$service" && mvn -B test
    ;;
  *) echo "usage: bash stubs/run.sh start|test"; exit 2 ;;
esac
