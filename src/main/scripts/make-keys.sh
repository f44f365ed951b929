#!/usr/bin/env bash
# Makes the key material wAuth needs for a local run, under BASEPATH/private (/opt/WiKID/private):
#   intCAKeys.p12  the server key (PKCS12, alias intca): a local CA whose certificate is the
#                  server's certificate on port 8388 and which signs the client certificates
#   CACertStore    the trust store for client certificates (JKS, password changeit, the
#                  wAuthCAStore/wAuthCAStorePW settings): the local CA's certificate as alias intca
#   localhost.p12  a client certificate (PKCS12, alias localhost) signed by the local CA, with the
#                  CA in its chain
#   make-keys.sh [--fresh] SERVER_PASSPHRASE [CLIENT_PASSPHRASE]
# An existing server key is kept (certificates it issued stay valid) unless --fresh is given; the
# trust entry and the client certificate are made anew. CLIENT_PASSPHRASE defaults to
# SERVER_PASSPHRASE.
set -euo pipefail
fresh=
if [ "${1:-}" = "--fresh" ]; then fresh=1; shift; fi
server_pw=${1:?usage: make-keys.sh [--fresh] SERVER_PASSPHRASE [CLIENT_PASSPHRASE]}
client_pw=${2:-$server_pw}
private=${BASEPATH:-/opt/WiKID}/private
ca_store_pw=changeit
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$private"

if [ -n "$fresh" ] || [ ! -e "$private/intCAKeys.p12" ]; then
  rm -f "$private/intCAKeys.p12"
  keytool -genkeypair -alias intca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=wAuth local CA" \
    -ext bc:c -storetype PKCS12 -keystore "$private/intCAKeys.p12" -storepass "$server_pw"
fi
keytool -exportcert -rfc -alias intca -keystore "$private/intCAKeys.p12" -storepass "$server_pw" -file "$tmp/ca.pem"

keytool -delete -alias intca -keystore "$private/CACertStore" -storepass "$ca_store_pw" >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias intca -file "$tmp/ca.pem" -storetype JKS \
  -keystore "$private/CACertStore" -storepass "$ca_store_pw"

rm -f "$private/localhost.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname "CN=localhost" \
  -storetype PKCS12 -keystore "$private/localhost.p12" -storepass "$client_pw"
keytool -certreq -alias localhost -keystore "$private/localhost.p12" -storepass "$client_pw" -file "$tmp/client.csr"
keytool -gencert -rfc -alias intca -keystore "$private/intCAKeys.p12" -storepass "$server_pw" -validity 825 \
  -infile "$tmp/client.csr" -outfile "$tmp/client.pem"
cat "$tmp/client.pem" "$tmp/ca.pem" > "$tmp/chain.pem"
keytool -importcert -noprompt -alias localhost -file "$tmp/chain.pem" \
  -keystore "$private/localhost.p12" -storepass "$client_pw"
chmod 600 "$private/intCAKeys.p12" "$private/localhost.p12"
echo "Keys in $private: intCAKeys.p12 (server), CACertStore (trust store), localhost.p12 (client)"
