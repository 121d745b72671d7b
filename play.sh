#!/usr/bin/env bash
# Starts the stand-in game's console with the built mod (build first: mvn -B verify).
# The game directory is ./run, or $GAMEDIR when set. Options: --mods id,id  --player NAME
here=$(cd "$(dirname "$0")" && pwd)
game_dir=${GAMEDIR:-$here/run}
mkdir -p "$game_dir" && cd "$game_dir" || exit 1
exec java -cp "$here/target/mod/worldlink-0.2.2.jar:$here/stubs/target/stubs-0.2.2.jar:$(cat "$here/stubs/target/classpath.txt")" standin.Console "$@"
