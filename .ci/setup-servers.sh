#!/bin/bash
# Installs and starts what the tests need: redis-server, PostgreSQL 15, MariaDB; creates the test databases.
set -e
if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null || ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server postgresql mariadb-server >/dev/null
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --port 6379 --bind 127.0.0.1 --save ''
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
for i in $(seq 1 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='zcl'\"" | grep -q 1 || \
  su postgres -c "psql -qc \"create user zcl with password 'zcl' superuser\""
for db in zcl zcl_ts; do
  su postgres -c "psql -qtAc \"select 1 from pg_database where datname='$db'\"" | grep -q 1 || su postgres -c "createdb -O zcl $db"
  mysql -e "create database if not exists $db; create user if not exists 'zcl'@'localhost' identified by 'zcl'; create user if not exists 'zcl'@'127.0.0.1' identified by 'zcl'; grant all on *.* to 'zcl'@'localhost'; grant all on *.* to 'zcl'@'127.0.0.1'; flush privileges;"
done
