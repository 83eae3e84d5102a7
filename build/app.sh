#!/usr/bin/env bash
# bash build/app.sh test              builds the app and runs the tests
# bash build/app.sh start CALLS_FILE [-Dname=value...]  starts MainActivity under Robolectric and
#                                     runs the file's calls
# Installs from Debian what the build needs where it is missing (aapt, framework-res, Maven, unzip).
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v mvn >/dev/null || missing+=(maven)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
case "${1:-}" in
  test) mvn -B test ;;
  start) calls=$(realpath "$2"); shift 2
         mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
           -Dstart.calls="$calls" ${START_WAIT:+-Dstart.wait=$START_WAIT} "$@" ;;
  *) echo "usage: bash build/app.sh test | start CALLS_FILE" >&2; exit 2 ;;
esac
