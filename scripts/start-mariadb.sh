#!/usr/bin/env bash
# Starts a throwaway MariaDB on 127.0.0.1:3307 with database and user "vault" (password "vault")
# for the tests and the example. When it starts the server, its pid goes to target/mariadb.pid.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=3307
mkdir -p target
rm -f target/mariadb.pid
answers() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }

if ! command -v mariadbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if answers; then
    echo "A server already answers on 127.0.0.1:$PORT"
    exit 0
fi
DATA=$(mktemp -d)
mariadb-install-db --user=root --datadir="$DATA/data" --skip-test-db --auth-root-authentication-method=socket >"$DATA/install.log"
mariadbd --user=root --datadir="$DATA/data" --socket="$DATA/sock" --pid-file="$DATA/pid" \
    --bind-address=127.0.0.1 --port=$PORT --skip-name-resolve --log-error="$DATA/error.log" &
echo $! > target/mariadb.pid
for _ in $(seq 60); do mariadb-admin --socket="$DATA/sock" ping >/dev/null 2>&1 && break; sleep 1; done
answers || { cat "$DATA/error.log"; exit 1; }
mariadb --socket="$DATA/sock" -u root <<SQL
CREATE DATABASE IF NOT EXISTS vault;
CREATE USER IF NOT EXISTS 'vault'@'127.0.0.1' IDENTIFIED BY 'vault';
GRANT ALL ON vault.* TO 'vault'@'127.0.0.1';
SQL
echo "MariaDB started on 127.0.0.1:$PORT (pid $(cat target/mariadb.pid), data in $DATA)"
