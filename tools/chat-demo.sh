#!/usr/bin/env bash
# Starts the relay stand-in, whose operator console is this terminal, and opens ChatActivity in
# its Robolectric host, which prints what the screen shows (and draws it to
# target/chat-screen.png) each time it changes. Ctrl-C ends both.
# usage: tools/chat-demo.sh [port]
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8099}
mvn -q -B test-compile
mvn -q -B surefire:test -Dtest=ChatHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dcrisp.relay.url="http://127.0.0.1:$PORT" &
host=$!
trap 'kill $host 2>/dev/null || true' EXIT
mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=relay.RelayStub -Dexec.arguments="$PORT"
