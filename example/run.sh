#!/usr/bin/env bash
# Starts the EVBENIA runtime with the example module: compiles example/ against the jar that
# `mvn -B verify` built, then launches the runtime on the module path with the given arguments.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
jar="$root/target/evbenia-runtime.jar"
javac -d "$root/target/example" -p "$jar" $(find "$root/example" -name '*.java')
exec java -p "$jar:$root/target/example" -m de.evbenia.runtime/de.evbenia.runtime.Main "$@"
