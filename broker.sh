#!/usr/bin/env bash
# Starts the stand-in (replacement) transfer broker on 127.0.0.1:PORT (build first: mvn -B verify).
# Usage: ./broker.sh PORT SECRET   (the mod's config: transferStorageMode = "BROKER", brokerUrl, brokerSecret)
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$here/stubs/target/stubs-0.2.2.jar" standin.broker.TransferBroker "$@"
