#!/usr/bin/env bash
# Starts the stand-in Exchange server on the sample mailboxes, runs the example against it as
# alice (EXAMPLE domain) impersonating bob@example.com, then stops the stand-in.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.ews.StandInExchangeServer 0 stubs/mailboxes alice secret EXAMPLE alice@example.com > target/stand-in.log &
server=$!
trap 'kill $server' EXIT
until grep -q Listening target/stand-in.log; do sleep 0.2; done
port=$(sed -n 's/^Listening on 127.0.0.1:\([0-9]*\).*/\1/p' target/stand-in.log)
java -cp "$cp" com.fenmeto.example.EwsExample 127.0.0.1 "$port" alice secret EXAMPLE bob@example.com
