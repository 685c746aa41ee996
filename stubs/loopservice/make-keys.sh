#!/usr/bin/env bash
# Made the stand-in's certificate chain once (server.p12, truststore.p12); run again only to renew.
# Root and intermediate carry the names that LoopApiHelper's LoopTrustManager checks; the leaf is
# for 127.0.0.1. All are SHA256withRSA and valid for 100 years. Password: changeit.
set -euo pipefail
cd "$(dirname "$0")"
rm -f server.p12 truststore.p12 ca.p12 *.csr *.pem
K="keytool -storetype PKCS12 -storepass changeit -keypass changeit"
$K -genkeypair -keystore ca.p12 -alias root -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 \
   -dname "CN=Baltimore CyberTrust Root, OU=CyberTrust, O=Baltimore, C=IE" -ext bc:c
$K -genkeypair -keystore ca.p12 -alias intermediate -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 \
   -dname "CN=Microsoft IT SSL SHA2, OU=Microsoft IT, O=Microsoft Corporation, L=Redmond, ST=Washington, C=US"
$K -certreq -keystore ca.p12 -alias intermediate -file intermediate.csr
$K -gencert -keystore ca.p12 -alias root -infile intermediate.csr -outfile intermediate.pem -rfc \
   -sigalg SHA256withRSA -validity 36500 -ext bc:c=ca:true,pathlen:0
$K -exportcert -keystore ca.p12 -alias root -rfc -file root.pem
$K -genkeypair -keystore server.p12 -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 \
   -dname "CN=127.0.0.1"
$K -certreq -keystore server.p12 -alias server -file server.csr
$K -gencert -keystore ca.p12 -alias intermediate -infile server.csr -outfile server.pem -rfc \
   -sigalg SHA256withRSA -validity 36500 -ext san=ip:127.0.0.1 -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
cat server.pem intermediate.pem root.pem > chain.pem
$K -importcert -keystore server.p12 -alias server -file chain.pem -noprompt
$K -importcert -keystore truststore.p12 -alias root -file root.pem -noprompt
rm -f ca.p12 *.csr *.pem
