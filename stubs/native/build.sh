#!/bin/sh
# Builds the JNI glue of stubs/ into $1 (the pom passes ${buildDir}/native).
# libxiphvorbis.so: org.xiph.libvorbis / org.xiph.libogg over Debian's libvorbis, libvorbisenc, libogg.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
if [ ! "$out/libxiphvorbis.so" -nt "$here/xiphvorbis.c" ]; then
	gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libxiphvorbis.so" "$here/xiphvorbis.c" -lvorbisenc -lvorbis -logg
fi
# libwebcamenum.so: quarivia.webcamlister's device list (/dev/video*).
if [ ! "$out/libwebcamenum.so" -nt "$here/webcamenum.c" ]; then
	gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libwebcamenum.so" "$here/webcamenum.c"
fi
# libopx64.so: the Opus natives (org.jitsi...opus.Opus) over Debian's libopus.
if [ ! "$out/libopx64.so" -nt "$here/opx64.c" ]; then
	gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libopx64.so" "$here/opx64.c" -lopus
fi
