#!/usr/bin/env bash
# Stand-in for the Adoptium API (api.adoptium.net), NOT part of the velo.port Installer.
# It lets a first install download and unpack a real JRE on a machine that cannot reach Adoptium:
# it makes a small JRE (java.base, java.desktop) with jlink from the JDK at hand, packs it as Temurin
# does (a .tar.gz whose one top folder holds bin/java), lays it at the path HTTPSTemurinDownloader
# asks for, and serves it on 127.0.0.1 with the JDK's jwebserver until stopped.
#
# Usage: stubs/adoptium/serve.sh PORT VERSION
# Then:  java -Dvelo.port.temurin.url=http://127.0.0.1:PORT -jar target/...jar --fs-source=DIR
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 PORT VERSION" >&2; exit 2; }
port=$1
version=$2

# A JDK with jlink and jwebserver (18 or newer): JAVA_HOME if it has them, else one under /usr/lib/jvm.
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -x "$jdk/bin/jwebserver" ]; then
  jdk=$(dirname "$(dirname "$(ls /usr/lib/jvm/*/bin/jwebserver | sort -V | tail -n 1)")")
fi

case "$(uname -m)" in
  aarch64|arm64) arch=aarch64 ;;
  *) arch=x64 ;;
esac

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
top="jdk-$version-jre"
"$jdk/bin/jlink" --add-modules java.base,java.desktop --strip-debug --no-header-files --no-man-pages \
  --output "$work/$top"
dir="$work/root/v3/binary/latest/$version/ga/linux/$arch/jre/hotspot/normal"
mkdir -p "$dir"
tar -czf "$dir/eclipse" -C "$work" "$top"
echo "Serving $top for linux/$arch at http://127.0.0.1:$port/v3/binary/latest/$version/ga/linux/$arch/jre/hotspot/normal/eclipse"
"$jdk/bin/jwebserver" -b 127.0.0.1 -p "$port" -d "$work/root"
