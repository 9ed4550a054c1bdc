#!/bin/sh
# Stand-in social server: makes the key and self-signed certificate it serves TLS with, for every
# host name it stands in for. The test JVM trusts the same store (javax.net.ssl.trustStore).
# Usage: make-keystore.sh KEYTOOL STORE
set -e
keytool="$1"
store="$2"
[ -f "$store" ] && exit 0
"$keytool" -genkeypair -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias social-server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=social stand-in" \
  -ext "SAN=dns:localhost,dns:api.twitter.com,dns:upload.twitter.com,dns:twitter.com,dns:www.facebook.com,dns:graph.facebook.com,dns:www.googleapis.com"
