#!/usr/bin/env bash
# Starts the stand-in servers of stubs/, runs the example (GmsExample, under Robolectric) against
# them and stops them afterwards. Arguments, each optional: appId uid token channel message.
set -euo pipefail
cd "$(dirname "$0")/.."
node stubs/server.js &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=GmsExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.args="$*"
