#!/usr/bin/env bash
# Starts the program in MicroEmulator, with what it needs beside it:
# the BlueCove emulator's device server (started once; later runs of this script join it,
# so a second run is a second phone near the first), and the stand-in for the program's own
# server (stubs/StandInServer.java, started once on the port AppStart.jad's Server-Address names).
set -euo pipefail
cd "$(dirname "$0")"
BT_PORT=${BT_PORT:-8091}
# Each phone keeps its own record stores (RMS) and emulator settings under target/phone$PHONE.
PHONE=${PHONE:-1}
mvn -q -o compile dependency:build-classpath -Dmdep.outputFile=target/run.cp \
	-DexcludeArtifactIds=midpapi20,cldcapi11,junit,hamcrest-core >/dev/null 2>&1 \
	|| mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/run.cp \
	-DexcludeArtifactIds=midpapi20,cldcapi11,junit,hamcrest-core
CP=target/classes:$(cat target/run.cp)
if ! (exec 3<>/dev/tcp/127.0.0.1/$BT_PORT) 2>/dev/null; then
	# Its devices have a phone's class of device (major 0x200 phone, minor 0x0C smartphone)
	echo "deviceClass=0x5A020C" > target/bluecove.emulator.properties
	java -cp "$CP" -Dbluecove.emulator.properties=target/bluecove.emulator.properties \
		com.intel.bluetooth.emu.EmuServer --port $BT_PORT > target/emuserver.log 2>&1 &
	sleep 2
fi
SERVER_PORT=$(sed -n 's/^Server-Address: socket:\/\/[^:]*:\([0-9]*\).*/\1/p' AppStart.jad)
if ! (exec 3<>/dev/tcp/127.0.0.1/$SERVER_PORT) 2>/dev/null; then
	java stubs/StandInServer.java $SERVER_PORT > target/standin.log 2>&1 &
	sleep 3
fi
# The phone's files (JSR-75, --impl below): each folder in $HOME/.microemulator/filesystem is a root;
# root "e:" gets pictures made for this run, one of them over 400 KB.
PICS="target/phone$PHONE/.microemulator/filesystem/e:/Images"
mkdir -p "$PICS"
convert -seed 1 -size 176x200 plasma:fractal "$PICS/photo1.jpg"
convert -size 120x120 gradient:skyblue-navy "$PICS/photo2.jpg"
convert -seed 2 -size 900x900 xc:gray +noise Random "$PICS/big.jpg"
exec java -cp "$CP" -Duser.home="$PWD/target/phone$PHONE" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
	-Dbluecove.emu.rmiRegistryPort=$BT_PORT org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
	--propertiesjad AppStart.jad AppStart
