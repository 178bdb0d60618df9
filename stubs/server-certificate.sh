#!/usr/bin/env bash
# Makes the server stand-in's certificate for api.ventora.example (keystore.p12) and a trust store
# that holds it (the file named by $1), once. The tests point javax.net.ssl.trustStore at it.
set -euo pipefail
trust=$1
dir=$(dirname "$trust")
[ -f "$trust" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.ventora.example -ext SAN=dns:api.ventora.example \
  -storetype PKCS12 -keystore "$dir/stub-server-keys.p12" -storepass stubpass -keypass stubpass
keytool -exportcert -alias server -keystore "$dir/stub-server-keys.p12" -storepass stubpass -file "$dir/stub-server.cer"
keytool -importcert -noprompt -alias server -file "$dir/stub-server.cer" \
  -storetype PKCS12 -keystore "$trust" -storepass stubpass
