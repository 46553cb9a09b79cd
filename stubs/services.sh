#!/usr/bin/env bash
# Project setup, run as root and safe to run twice: installs and starts PostgreSQL with pgvector
# and MariaDB from Debian's packages, creates the programs' databases and roles, and loads the
# ERP seed (the MariaDB stand-in for the ERP database) from stubs/e10/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export DEBIAN_FRONTEND=noninteractive

if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadb >/dev/null; then
  apt-get update
  apt-get install -y postgresql mariadb-server
fi
PGV=$(ls /usr/lib/postgresql | sort -n | tail -1)
if [ ! -f "/usr/share/postgresql/$PGV/extension/vector.control" ]; then
  apt-get update
  if ! apt-get install -y "postgresql-$PGV-pgvector"; then
    # no binary package in this release: build pgvector from Debian's source package
    apt-get install -y "postgresql-server-dev-$PGV" build-essential
    src=/etc/apt/sources.list.d/pgvector-src.sources
    cat /etc/apt/sources.list.d/*.sources | awk -v RS= '/URIs: [^\n]*\/debian(\n|$)/' \
      | sed -e 's/^Types: .*/Types: deb-src/' -e 's/^Suites: .*/Suites: trixie/' > "$src"
    apt-get update
    work=$(mktemp -d)
    (cd "$work" && apt-get source --download-only pgvector && tar xzf pgvector_*.orig.tar.gz \
      && make -C pgvector-*/ PG_CONFIG="/usr/lib/postgresql/$PGV/bin/pg_config" install)
    rm -rf "$work" "$src"
    apt-get update
  fi
fi

service postgresql start
service mariadb start
for i in $(seq 30); do
  su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break
  sleep 1
done

psql_su() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
for db in athenai graphrag; do
  psql_su "-c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$db') THEN CREATE ROLE $db LOGIN PASSWORD '$db'; END IF; END \\\$\\\$\""
  [ "$(psql_su "-c \"SELECT 1 FROM pg_database WHERE datname = '$db'\"")" = 1 ] || psql_su "-c \"CREATE DATABASE $db OWNER $db\""
  psql_su "-d $db -c 'CREATE EXTENSION IF NOT EXISTS vector; CREATE EXTENSION IF NOT EXISTS hstore; CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\"'"
done

mariadb -e "CREATE DATABASE IF NOT EXISTS e10 CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'e10'@'localhost' IDENTIFIED BY 'e10';
  CREATE USER IF NOT EXISTS 'e10'@'127.0.0.1' IDENTIFIED BY 'e10';
  GRANT ALL ON e10.* TO 'e10'@'localhost'; GRANT ALL ON e10.* TO 'e10'@'127.0.0.1'; FLUSH PRIVILEGES;"
mariadb e10 < "$here/e10/e10.sql"
echo "services ready: PostgreSQL (athenai, graphrag) and MariaDB (e10)"
