#!/bin/sh
# Starts the stand-ins: prosody (the push server, stubs/prosody.cfg.lua, client port 5222) in the
# background and the web and workflow stand-in (stubs/tension/stub/WebStandIn.java, port 18080) in the
# foreground (the script waits for it). Ctrl-C or killing this script stops both. Prosody's data, pid and log: $PROSODY_STUB_DIR.
cd "$(dirname "$0")/.." || exit 1
PROSODY_STUB_DIR=${PROSODY_STUB_DIR:-/tmp/prosody-stub}
export PROSODY_STUB_DIR
mkdir -p "$PROSODY_STUB_DIR"
prosody -F --config "$PWD/stubs/prosody.cfg.lua" >"$PROSODY_STUB_DIR/console.log" 2>&1 &
PROSODY_PID=$!
java stubs/tension/stub/WebStandIn.java "$@" &
WEB_PID=$!
trap 'kill $WEB_PID $PROSODY_PID 2>/dev/null' EXIT INT TERM
wait $WEB_PID
