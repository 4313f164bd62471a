#!/usr/bin/env bash
# Starts the servers' replacement for a Maven run: makes its key and the app's trust store with
# keytool (once per build folder), then runs it in the background until Maven ends.
set -e
cd "$(dirname "$0")/../.."
dir=target/server
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  names=$(grep -v '^#' stubs/server/hosts | tr ' ' '\n' | grep -v '^127' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass navship -keypass navship \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=navship-server -ext "SAN=$names,ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -keystore "$dir/server.p12" -storetype PKCS12 -storepass navship -alias server -file "$dir/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass navship -alias server -file "$dir/server.cer" >/dev/null 2>&1
fi
# the replacement that an earlier run started from this folder, if still up, holds the ports
if [ -f "$dir/server.pid" ]; then
  kill "$(cat "$dir/server.pid")" 2>/dev/null || true
  sleep 0.5
fi
setsid nohup java stubs/server/NavshipServer.java "$dir" "$PPID" >"$dir/server.log" 2>&1 </dev/null &
echo $! >"$dir/server.pid"
for i in $(seq 1 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "the servers' replacement did not start: $(cat "$dir/server.log")" >&2
exit 1
