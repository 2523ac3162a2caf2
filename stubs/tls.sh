#!/usr/bin/env bash
# Makes the stand-ins' TLS key (target/stubs-tls.p12) and the trust store the test JVM uses
# (target/stubs-trust.p12), once per build folder, for the https hosts named in stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f stubs-trust.p12 ] && exit 0
san="dns:localhost,ip:127.0.0.1"
for h in $(grep -v '^#' ../stubs/hosts | awk '{for (i = 2; i <= NF; i++) print $i}'); do san="$san,dns:$h"; done
for i in $(seq 2 20); do san="$san,ip:127.0.0.$i,dns:127.0.0.$i"; done
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=$san" -keystore stubs-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore stubs-tls.p12 -storepass changeit -file stubs.cer
keytool -importcert -noprompt -alias stubs -file stubs.cer -keystore stubs-trust.p12 -storetype PKCS12 -storepass changeit
