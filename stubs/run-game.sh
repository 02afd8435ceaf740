#!/usr/bin/env bash
# The start of the stand-in game (README "Run"): builds what is missing, lays out target/game (mods/:
# LanvoZo, the example mods and an old clockmod for the Updates tab), starts the Modrinth stand-in,
# then the game with the mixin agent; input commands are read from stdin.
#   bash stubs/run-game.sh [--keep] [JVM options, e.g. -Dlanvozo.debug=true]
# --keep reuses target/game as the last run left it (mods folder, config), to test a restart.
set -euo pipefail
cd "$(dirname "$0")/.."
keep=false
jvm=()
for a in "$@"; do
  if [ "$a" = --keep ]; then keep=true; else jvm+=("$a"); fi
done

stubs=stubs/target/stubs-1.0.0.jar
lanvozo=lanvozo/target/lanvozo-1.0.0.jar
modrinth=stubs/modrinth/target/stubs-modrinth-1.0.0.jar
if [ ! -f "$stubs" ] || [ ! -f "$lanvozo" ] || [ ! -f "$modrinth" ] || [ ! -f stubs/mods/target/extra/lonelymod-1.0.0.jar ]; then
  echo "[run-game] building: mvn -q -DskipTests package" >&2
  mvn -q -DskipTests package >&2
fi

game=target/game
if [ "$keep" = false ] || [ ! -d "$game/mods" ]; then
  rm -rf "$game"
  mkdir -p "$game/mods"
  cp stubs/mods/target/mods/*.jar "$game/mods/"
  cp stubs/mods/target/extra/lonelymod-1.0.0.jar "$game/mods/lonelymod-1.0.0.jar.disabled"  # its dependency is missing
  cp stubs/modrinth/target/installed/*.jar "$game/mods/" 2>/dev/null || true
fi
cp "$lanvozo" "$game/mods/"   # LanvoZo comes from the mods folder (the agent puts it on the class path)

api=()
if [ -f "$modrinth" ]; then
  portfile="$game/.modrinth-port"
  rm -f "$portfile"
  java -cp "$modrinth:stubs/target/lib/*" standin.modrinth.Server "$portfile" >&2 &
  server=$!
  trap 'kill "$server" 2>/dev/null || true' EXIT
  for _ in $(seq 100); do [ -s "$portfile" ] && break; sleep 0.1; done
  api=("-Dlanvozo.modrinth.api=http://127.0.0.1:$(cat "$portfile")/v2")
else
  echo "[run-game] no Modrinth stand-in ($modrinth): the Modrinth screen will show its error line" >&2
  api=("-Dlanvozo.modrinth.api=http://127.0.0.1:9/v2")
fi

java -javaagent:"$stubs" -Djava.awt.headless=true -Dstub.gameDir="$game" \
  -Dorg.slf4j.simpleLogger.logFile=System.out "${api[@]}" ${jvm[@]+"${jvm[@]}"} \
  -cp "$stubs:stubs/target/lib/*" standin.game.Main
