#!/usr/bin/env bash
# Starts MariaDB and Redis on this machine (if not running) with the database, user and password
# that the plugin's configs use: database mserver, user mserver/mserver, Redis password mserver.
set -euo pipefail

if ! mysqladmin -uroot status >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --user=mysql >/tmp/mysqld.log 2>&1 &)
    for _ in $(seq 1 60); do mysqladmin -uroot status >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS mserver CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mserver'@'localhost' IDENTIFIED BY 'mserver';
CREATE USER IF NOT EXISTS 'mserver'@'127.0.0.1' IDENTIFIED BY 'mserver';
GRANT ALL PRIVILEGES ON `mserver%`.* TO 'mserver'@'localhost';
GRANT ALL PRIVILEGES ON `mserver%`.* TO 'mserver'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

redis_ok() { [ "$(redis-cli -a mserver --no-auth-warning ping 2>&1)" = "PONG" ]; }
if ! redis_ok; then
    redis-cli shutdown nosave >/dev/null 2>&1 || true
    redis-server --daemonize yes --requirepass mserver --save '' --appendonly no >/dev/null
    for _ in $(seq 1 30); do redis_ok && break; sleep 1; done
fi
