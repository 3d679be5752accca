#!/usr/bin/env bash
# Debian's PostgreSQL server as the end-user program expects it (connection strings jdbc:postgresql:...).
#
#   stubs/postgresql-setup.sh
#
# Starts the Debian cluster (apt-get install postgresql) if nothing answers on 127.0.0.1:5432 here,
# then makes the admin role that DatabaseConnector connects as on its first connection: "root" with
# the literal password POSTGRES_ADMIN_PASSWORD that the code holds, SUPERUSER so that it can create
# the database and the program's role (a superuser) itself. Nothing else is made here. Run as root,
# in the network namespace the program runs in (the server listens on that namespace's loopback);
# running it again only sets the password again.
set -euo pipefail
PATH=$PATH:/usr/sbin:/sbin

VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
	pg_ctlcluster "$VERSION" main start || true
	pg_isready -q -h 127.0.0.1 -p 5432 -t 10 || {
		echo "postgresql-setup: no server on 127.0.0.1:5432 here; if the cluster runs in another" \
			"network namespace, stop it there (pg_ctlcluster $VERSION main stop)" >&2
		exit 1
	}
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE root' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'root')\gexec
ALTER ROLE root LOGIN SUPERUSER PASSWORD 'POSTGRES_ADMIN_PASSWORD';
SQL
echo "postgresql-setup: cluster $VERSION/main on 127.0.0.1:5432, role root ready"
