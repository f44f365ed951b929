#!/usr/bin/env bash
# Prepares this machine for the programs: the base folder (BASEPATH, /opt/WiKID) and the /etc
# folder with the shipped settings, the database role and database the code names on the local
# PostgreSQL, and the schema (every conf/database/schema_mod/<N>.wsm above the installed version).
#   setup.sh [--fresh]     --fresh drops the database first
# PGHOST/PGPORT/PGUSER name the PostgreSQL superuser connection (default 127.0.0.1:5432, postgres).
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
BASEPATH=/opt/WiKID
export PGHOST=${PGHOST:-127.0.0.1} PGPORT=${PGPORT:-5432}
su_psql() { psql -X -q -v ON_ERROR_STOP=1 -U "${PGUSER:-postgres}" "$@"; }
db_psql() { psql -X -q -v ON_ERROR_STOP=1 -U wikidadmin -d wikid "$@"; }

mkdir -p $BASEPATH/conf $BASEPATH/private $BASEPATH/log /etc/WiKID
cp -r "$here/resources/conf/." $BASEPATH/conf/
cp -r "$here/resources/etc/." /etc/WiKID/

if [ "${1:-}" = "--fresh" ]; then
  su_psql -d postgres -c "DROP DATABASE IF EXISTS wikid WITH (FORCE)"
fi
su_psql -d postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname='wikidadmin'" | grep -q 1 ||
  su_psql -d postgres -c "CREATE ROLE wikidadmin LOGIN PASSWORD 'CHANGE_ME'"
su_psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname='wikid'" | grep -q 1 ||
  su_psql -d postgres -c "CREATE DATABASE wikid OWNER wikidadmin"

db_psql -c "CREATE TABLE IF NOT EXISTS db_version (version integer NOT NULL)"
db_psql -tAc "SELECT count(*) FROM db_version" | grep -qx 0 && db_psql -c "INSERT INTO db_version VALUES (0)"
version=$(db_psql -tAc "SELECT version FROM db_version")
for n in $(ls $BASEPATH/conf/database/schema_mod | sed -n 's/^\([0-9][0-9]*\)\..*wsm$/\1/p' | sort -n); do
  if [ "$n" -gt "$version" ]; then
    echo "Installing schema script $n.wsm"
    db_psql --single-transaction -f $BASEPATH/conf/database/schema_mod/$n.wsm -c "UPDATE db_version SET version=$n"
    version=$n
  fi
done
echo "Database wikid at schema version $version"
