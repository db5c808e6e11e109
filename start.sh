#!/usr/bin/env bash
# Starts the app: the stand-in server (stubs/server.py, if it is not running yet) and the app's
# launcher screen in its host, Robolectric. Prints the visible texts and saves target/screen.png.
#   ./start.sh [id,id,...]    taps those views in turn (for example: text_ok,imag_gb); id=text types into a field
#   WECHAT=cancel ./start.sh ...   WeChat's stand-in cancels an authorisation instead of allowing it
# Preferences stay in target/launcher/ from one start to the next: rm -r target/launcher for a first launch.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-18080}
if ! curl -sf "http://127.0.0.1:$PORT/agreement/user.html" >/dev/null; then
  nohup python3 stubs/server.py "$PORT" > "${TMPDIR:-/tmp}/teacherassistant-stub.log" 2>&1 &
  sleep 1
fi
mvn -q -B test -Dstub.port="$PORT" -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.clicks="${1:-}" -Dlaunch.wechat="${WECHAT:-allow}" -DtrimStackTrace=true -Dsurefire.useFile=false 2>&1 \
  | grep -v 'ResourceType W' | sed -n '/^== /,$p' | grep -v '^\[\|^Tests run\|^$' || true
