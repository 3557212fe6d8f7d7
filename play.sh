#!/usr/bin/env bash
# Builds BinLife and opens it in MicroEmulator's window (240x320 screen), with the stand-in
# score server (stubs/ScoreServer.java) beside it on port 8642, where binlife.jad's SCRIPT points.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java -cp target/binlife-stubs.jar ScoreServer 8642 &
server=$!
trap 'kill $server' EXIT
java -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar:target/binlife.jar:target/binlife-stubs.jar" \
    org.microemu.app.Main --resizableDevice 240 320 --propertiesjad binlife.jad BinLifeMidlet
