#!/usr/bin/env bash
# Runs the app under Robolectric (src/test/.../AppLauncher.kt) against the backend stand-in on this
# machine: starts stubs/backend/Backend.java, points the app's base URL at it, writes
# target/screenshots/*.png and prints the texts on screen; stops the stand-in afterwards.
# usage: tools/run-app.sh ['step;step;…']   (steps: see AppLauncher.kt)   PORT=8787 by default
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8787}; log=$PWD/target/backend.log
mkdir -p target; : > "$log"
java stubs/backend/Backend.java "$port" > "$log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 60); do grep -q listening "$log" && break; sleep 0.5; done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dmeetingrecorder.baseUrl="http://127.0.0.1:$port/" -DbackendLog="$log" -Dsteps="${1:-}"
echo "--- backend stand-in log ($log)"; cat "$log"
