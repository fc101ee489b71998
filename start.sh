#!/bin/bash
# Builds if needed, starts the stub sync server (127.0.0.1:8080, SMS gateway 15000) with the seeded data folder,
# and opens SyncAgent in MicroEmulator's window. State lives under run/ (delete it to start afresh).
# No display: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
[ -f target/classes/com/evrozo/client/SyncAgent.class ] || mvn -B -q compile
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
mkdir -p run/phone/.microemulator/filesystem/c run/phone/.microemulator/filesystem/e
[ -d run/server ] || cp -r seed/server run/server
[ -d run/pim ] || cp -r seed/pim run/pim
# the seeded account (seed/server/accounts.properties) signs in; the tests use the descriptor as it is
{ cat jad/SyncAgent.jad; printf 'User-ID: ann\nPassword: secret\n'; } > run/SyncAgent.jad
[ -e run/phone/.seeded ] || { cp -r seed/phone/. run/phone/.microemulator/filesystem/; touch run/phone/.seeded; }
java -cp "$CP" stubserver.SyncServer 8080 run/server &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -Duser.home=run/phone -Dpim.dir=run/pim -Dfileconn.dir.memorycard=file:///e/ -Dsms.gateway=127.0.0.1:15000 \
	-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=0 -cp "$CP" \
	org.microemu.app.Main --logCallLocation false --rms file \
	--impl org.microemu.cldc.file.SteppingFileSystem "$@" com.evrozo.client.SyncAgent --propertiesjad run/SyncAgent.jad
