#!/bin/sh
# Builds the JNI libraries into $1 against Debian's ffmpeg; $2 is the JDK (java.home).
# The Java classes also load the old Android names of the ffmpeg libraries: each is a link to
# the system library of its family.
set -e
out=$1
jni="-I$2/include -I$2/include/linux"
dir=$(dirname "$0")
mkdir -p "$out"
gcc -shared -fPIC -O2 $jni -o "$out/libffmpeg.so" "$dir"/*.c \
  $(pkg-config --cflags --libs libavformat libavcodec libavutil libswscale libswresample) -lpthread
gcc -shared -fPIC -O2 $jni -o "$out/libhunt-autodiscovery.so" "$dir"/hunt-autodiscovery/*.c -lpthread
libdir=$(pkg-config --variable=libdir libavutil)
for l in avutil-52:avutil avcodec-55:avcodec avformat-55:avformat swresample-0:swresample swscale-2:swscale; do
  ln -sf "$libdir/lib${l#*:}.so" "$out/lib${l%:*}.so"
done
