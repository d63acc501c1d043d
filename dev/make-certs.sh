#!/usr/bin/env bash
# Makes a CA, the service's certificate (localhost, 127.0.0.1), the brokers' client certificates
# broker1 and broker2, and intruder, which the authorization rules refuse, into dev/certs.
set -eu
cd "$(dirname "$0")"
mkdir -p certs && cd certs
[ -f intruder.pem ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=pcp-dispatch-ca \
  -keyout ca.key -out ca.pem 2>/dev/null
for name in localhost broker1 broker2 intruder; do
  file=$([ $name = localhost ] && echo server || echo $name)
  openssl req -newkey rsa:2048 -nodes -subj /CN=$name -keyout $file.key -out $file.csr 2>/dev/null
  openssl x509 -req -in $file.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
    -extfile <(printf 'subjectAltName=DNS:localhost,IP:127.0.0.1') -out $file.pem 2>/dev/null
done
