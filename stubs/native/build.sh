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
