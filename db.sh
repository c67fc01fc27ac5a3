#!/usr/bin/env bash
# Starts the local PostgreSQL 15 and gives it what SqlManager connects to: the user and password
# that it names, and the database sensors with the tables of src/main/sql/schema.sql.
set -e
cd "$(dirname "$0")"
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
sql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
sql -c "ALTER USER postgres PASSWORD '<DB_PASSWORD>'"
sql -tAc "SELECT 1 FROM pg_database WHERE datname = 'sensors'" | grep -q 1 || sql -c "CREATE DATABASE sensors"
sql -d sensors < src/main/sql/schema.sql
