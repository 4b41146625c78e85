#!/usr/bin/env bash
# The app's start on the host: starts the camera stand-in at the camera address's port, launches
# MjpegActivity under Robolectric, writes a PNG of its screen to target/start.png, and stops the
# stand-in.
set -euo pipefail
cd "$(dirname "$0")"
port=$(sed -n 's|.*"camera_address">http://127.0.0.1:\([0-9]*\)<.*|\1|p' src/main/res/values/strings.xml)
java stubs/camera/CameraStandIn.java "$port" &
camera=$!
trap 'kill $camera' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
echo "The screen: target/start.png"
