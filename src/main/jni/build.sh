#!/bin/sh
# Builds the native search library for the JVM (tests / Robolectric).
# Usage: src/main/jni/build.sh <outdir>
# Makes in <outdir>:
#   libicu-datao.so, libicuuco.so, libicui18no.so  symlinks to Debian's ICU
#       (libicudata, libicuuc, libicui18n), the names JniController loads;
#   libdocunet-ndk.so  compiled from docunet-ndk.c.
# Needs gcc, a JDK, libicu-dev and libsqlite3-dev (installed with apt-get
# when missing and running as root). Use -Djava.library.path=<outdir>.
set -eu
out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "build.sh: jni.h not found under $JAVA_HOME" >&2; exit 1; }

have_headers() {
    printf '#include <unicode/ustring.h>\n#include <sqlite3.h>\n' | gcc -E -x c - >/dev/null 2>&1
}
if ! have_headers && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    apt-get install -y -q libicu-dev libsqlite3-dev >&2 ||
        { apt-get update -q >&2 && apt-get install -y -q libicu-dev libsqlite3-dev >&2; }
fi
have_headers || { echo "build.sh: install libicu-dev and libsqlite3-dev" >&2; exit 1; }

# The real file of a shared library, found where gcc finds it (multiarch dir).
lib() {
    p=$(gcc -print-file-name="lib$1.so")
    [ "$p" != "lib$1.so" ] && [ -e "$p" ] || { echo "build.sh: lib$1.so not found" >&2; exit 1; }
    readlink -f "$p"
}
data=$(lib icudata); uc=$(lib icuuc); i18n=$(lib icui18n)
ln -sf "$data" "$out/libicu-datao.so"
ln -sf "$uc" "$out/libicuuco.so"
ln -sf "$i18n" "$out/libicui18no.so"

gcc -shared -fPIC -O2 -std=gnu11 -Wall -Wno-unused-parameter \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libdocunet-ndk.so" "$src/docunet-ndk.c" \
    -Wl,--no-undefined -lsqlite3 -licuuc -licui18n
