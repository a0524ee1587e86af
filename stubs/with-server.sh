#!/usr/bin/env bash
# Runs a command with the stub ring server (stubs/server/ on 127.0.0.1:8093) up, and stops it after.
cd "$(dirname "$0")/.."
python3 -m http.server 8093 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do
  python3 -c 'import urllib.request; urllib.request.urlopen("http://127.0.0.1:8093/ringtones/config.json")' 2>/dev/null && break
  sleep 0.2
done
"$@"
