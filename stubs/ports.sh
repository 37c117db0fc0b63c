#!/usr/bin/env bash
# 串口对（设备替身用）：为每个 NAME 用 socat 建一对相连的 raw 伪终端，
# DIR/NAME 为程序端（-Dcomm.dir=DIR），DIR/NAME.dev 为设备端，保持到本脚本被终止。
# 用法: stubs/ports.sh DIR NAME...
set -u
[ $# -ge 2 ] || { echo "用法: $0 DIR NAME..." >&2; exit 2; }
dir=$1; shift
mkdir -p "$dir"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
trap 'exit 0' TERM INT
for n in "$@"; do
	socat pty,raw,echo=0,link="$dir/$n" pty,raw,echo=0,link="$dir/$n.dev" &
done
wait
