#!/usr/bin/env bash
# Makes the certificate that the cloud stand-in (stubs/server) serves, for the names in stubs/hosts,
# and a trust store holding it for the JVM (-Djavax.net.ssl.trustStore). Kept once made.
# Usage: build/stub-cert.sh <dir>
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$dir/server.p12" -storepass changeit -dname "CN=qbox.me" \
    -ext "san=dns:qbox.me,dns:*.qbox.me,dns:qiniup.com,dns:*.qiniup.com" >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1
