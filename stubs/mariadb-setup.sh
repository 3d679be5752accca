#!/usr/bin/env bash
# Debian's MariaDB server as the end-user program expects it (connection strings jdbc:mysql:...).
#
#   stubs/mariadb-setup.sh [user [password [database]]]     (defaults: bm 1234 battmaster)
#
# Starts the server (apt-get install mariadb-server) if nothing answers on 127.0.0.1:3306 here, then
# makes what DatabaseConnector needs and, for MySQL, does not make itself: the database of the
# connection string and the program's user, with all privileges (each program database is a schema
# BM_<name>, which MariaDB makes as a database). Run as root, in the network namespace the program
# runs in (the server listens on that namespace's loopback); running it again changes nothing but
# the password.
set -euo pipefail
PATH=$PATH:/usr/sbin:/sbin

DB_USER=${1:-bm}
DB_PASS=${2:-1234}
DB_NAME=${3:-battmaster}

up() { mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1; }
if ! up; then
	service mariadb start || true
	for _ in $(seq 20); do up && break; sleep 0.5; done
	up || {
		echo "mariadb-setup: no server on 127.0.0.1:3306 here; if it runs in another network" \
			"namespace, stop it there (service mariadb stop)" >&2
		exit 1
	}
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'localhost';
SQL
echo "mariadb-setup: server on 127.0.0.1:3306, database $DB_NAME and user $DB_USER ready"
