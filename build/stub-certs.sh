#!/bin/bash
# Makes the https key of the stand-in server (stubs/stubserver) for the https names the app calls,
# and a trust store holding its certificate, for the test and start JVMs (-Djavax.net.ssl.trustStore).
set -e
out="${1:-target}/stub-certs"
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext SAN=dns:raw.githubusercontent.com,dns:changelog.example,dns:status.example,dns:logs.example,dns:api.billing.example \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
