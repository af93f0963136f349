#!/usr/bin/env bash
# ./run.sh test  : installs what is missing, starts the backend, builds and runs the tests.
# ./run.sh start : the same set-up, then starts the app (WificActivity) in Robolectric and
#                  saves its screen as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res; do dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"; done
if [ -n "$need" ]; then apt-get update -q && apt-get install -y -q $need; fi
bash server/run.sh start
case "${1:-test}" in
	test) mvn -B test ;;
	start) mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
	*) echo "usage: $0 [test|start]"; exit 2 ;;
esac
