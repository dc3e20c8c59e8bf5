#!/usr/bin/env bash
# Runs a command with the stand-in servers of StubServer.java up (portal on port 80, card server on
# 443, bound to 127.0.0.1, so it runs as root): makes the stand-in's key and trust store once under
# target/stub-server, starts the server, runs the command, then stops the server by its PID.
# Usage, from the project's folder: bash stubs/server/with-server.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/stub-server
pass=changeit
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cardapp.example \
    -ext SAN=dns:cardapp.example -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
  keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass "$pass" -file "$dir/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass "$pass"
fi
java stubs/server/StubServer.java stubs/server "$dir/keystore.p12" "$pass" >"$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  grep -q '^StubServer:' "$dir/server.log" && break
  kill -0 "$pid" 2>/dev/null || { cat "$dir/server.log"; exit 1; }
  sleep 0.2
done
"$@"
