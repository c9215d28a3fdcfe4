#!/bin/bash
# Builds the C stand-ins under stubs/native into one JNI library, reachable under every name that
# the code passes to System.loadLibrary.
set -e
cd "$(dirname "$0")"
mkdir -p target/native
srcs=$(ls stubs/native/*.c 2>/dev/null || true)
[ -n "$srcs" ] || exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libreaderstub.so $srcs
for n in log png fsk ft2 otf ttfdisp dotbook dotbook2 gnustl_shared readercore-jg readercore readerservice; do
  ln -sf libreaderstub.so "target/native/lib$n.so"
done
