#!/usr/bin/env bash
# Run a program against a device stand-in on a private network of two network namespaces.
#
#   stubs/netns-run.sh "<stand-in command>" <program command> [args...]
#
# Makes two network namespaces, "host" and "peer", joined by a veth pair, with IPv6 off in both,
# loopback up, addresses on a private /24 (default 10.52.0.1 host, 10.52.0.2 peer) and a default
# route through the veth in each, so that a broadcast to 255.255.255.255 from the host namespace
# reaches the peer. It starts the stand-in command in the peer namespace (in the background, with
# "sh -c", in its own session), waits until something listens on TCP port 52000 there, runs the
# program command in the host namespace (waiting for it; it gets this terminal's input), then stops
# the stand-in, deletes both namespaces (also on Ctrl-C or an error) and exits with the program
# command's exit code.
#
# The stand-in command "cu", or "cu <args>", stands for the CU stand-in:
#   java -cp "$CU_STANDIN_CP" com.ixnorel.stubs.CuStandIn <args>
# with CU_STANDIN_CP defaulting to target/classes:target/test-classes:target/stand-ins (relative to
# the current directory; build with mvn test-compile, or javac the stand-in into target/stand-ins).
#
# Both commands run in the current directory with the current environment, plus NETNS_HOST_ADDR,
# NETNS_PEER_ADDR (the two addresses) and NETNS_HOST, NETNS_PEER (the namespace names).
#
# Settings (environment): NETNS_SUBNET  first three octets of the /24 (default 10.52.0)
#                         NETNS_WAIT    seconds to wait for the peer's TCP port (default 30, 0 = no wait)
#                         NETNS_PORT    TCP port to wait for (default 52000)
#                         NETNS_LOG     file for the stand-in's output (default: this terminal)
#
# Needs root and iproute2 (ip, ss). It creates everything inside the two new namespaces (the veth
# pair is made in them directly) and never touches this machine's own interfaces.
#
# Examples:
#   stubs/netns-run.sh cu java -cp "target/classes:$(cat /tmp/deps.cp)" <the program's main class>
#       (after mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=/tmp/deps.cp)
#   stubs/netns-run.sh "cu --uid=0x12345678 --name=Lab" python3 -c '...'
#   stubs/netns-run.sh "java -cp target/classes:/tmp/standin com.ixnorel.stubs.CuStandIn" sh -c 'echo $NETNS_PEER_ADDR'
set -euo pipefail

usage() {
	sed -n '2,/^set -euo/p' "$0" | sed '$d' | sed 's/^# \{0,1\}//' >&2
	exit 2
}

[ $# -ge 2 ] || usage
STANDIN_CMD=$1
shift

if [ "$(id -u)" != 0 ]; then
	echo "netns-run: must run as root" >&2
	exit 2
fi
for tool in ip ss setsid; do
	command -v "$tool" >/dev/null || { echo "netns-run: $tool not found (install iproute2 / util-linux)" >&2; exit 2; }
done

case "$STANDIN_CMD" in
cu | "cu "*)
	STANDIN_CMD="java -cp ${CU_STANDIN_CP:-target/classes:target/test-classes:target/stand-ins} com.ixnorel.stubs.CuStandIn${STANDIN_CMD#cu}"
	;;
esac

SUBNET=${NETNS_SUBNET:-10.52.0}
WAIT=${NETNS_WAIT:-30}
PORT=${NETNS_PORT:-52000}
HOST_NS=netns-run-host-$$
PEER_NS=netns-run-peer-$$
HOST_ADDR=$SUBNET.1
PEER_ADDR=$SUBNET.2
STANDIN_PID=
HOST_PID=

log() { echo "netns-run: $*" >&2; }

# TERM every process in namespace $1 (only processes started by this script live there), wait up
# to 5 s for them to end (the stand-in's shutdown hook runs), then KILL what is left
end_processes() {
	local ns=$1 pids
	pids=$(ip netns pids "$ns" 2>/dev/null) || return 0
	[ -n "$pids" ] || return 0
	kill -TERM $pids 2>/dev/null
	for _ in $(seq 50); do
		pids=$(ip netns pids "$ns" 2>/dev/null)
		[ -n "$pids" ] || return 0
		sleep 0.1
	done
	kill -KILL $pids 2>/dev/null
}

cleanup() {
	local rc=$?
	trap - EXIT INT TERM HUP
	set +e
	for ns in "$HOST_NS" "$PEER_NS"; do
		if ip netns list | awk '{print $1}' | grep -qx -- "$ns"; then
			end_processes "$ns"
		fi
	done
	# reap the two background jobs
	for pid in $HOST_PID $STANDIN_PID; do
		wait "$pid" 2>/dev/null
	done
	for ns in "$PEER_NS" "$HOST_NS"; do
		if ip netns list | awk '{print $1}' | grep -qx -- "$ns"; then
			ip netns del "$ns"
		fi
	done
	exit "$rc"
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
trap 'exit 129' HUP

# Two namespaces, IPv6 off before any interface appears in them, loopback up
for ns in "$HOST_NS" "$PEER_NS"; do
	ip netns add "$ns"
	ip netns exec "$ns" sh -c 'for k in all default lo; do
		f=/proc/sys/net/ipv6/conf/$k/disable_ipv6; [ -w "$f" ] && echo 1 > "$f"; done; true'
	ip -n "$ns" link set lo up
done

# The veth pair is created inside the host namespace, its peer end directly in the peer namespace
ip -n "$HOST_NS" link add veth-host type veth peer name veth-peer netns "$PEER_NS"
ip -n "$HOST_NS" addr add "$HOST_ADDR/24" broadcast + dev veth-host
ip -n "$PEER_NS" addr add "$PEER_ADDR/24" broadcast + dev veth-peer
ip -n "$HOST_NS" link set veth-host up
ip -n "$PEER_NS" link set veth-peer up
# Default route through the veth: 255.255.255.255 leaves the host namespace by it
ip -n "$HOST_NS" route add default dev veth-host
ip -n "$PEER_NS" route add default dev veth-peer

export NETNS_HOST_ADDR=$HOST_ADDR NETNS_PEER_ADDR=$PEER_ADDR NETNS_HOST=$HOST_NS NETNS_PEER=$PEER_NS

log "host $HOST_NS $HOST_ADDR, peer $PEER_NS $PEER_ADDR"
log "stand-in (peer): $STANDIN_CMD"
if [ -n "${NETNS_LOG:-}" ]; then
	setsid ip netns exec "$PEER_NS" sh -c "$STANDIN_CMD" </dev/null >"$NETNS_LOG" 2>&1 &
else
	setsid ip netns exec "$PEER_NS" sh -c "$STANDIN_CMD" </dev/null &
fi
STANDIN_PID=$!

if [ "$WAIT" != 0 ]; then
	deadline=$((SECONDS + WAIT))
	until ip netns exec "$PEER_NS" ss -Hltn "sport = :$PORT" | grep -q .; do
		if ! kill -0 "$STANDIN_PID" 2>/dev/null; then
			wait "$STANDIN_PID" && rc=0 || rc=$?
			log "the stand-in ended (exit code $rc) before listening on TCP port $PORT"
			exit 1
		fi
		if [ "$SECONDS" -ge "$deadline" ]; then
			log "nothing listens on TCP port $PORT in the peer namespace after $WAIT s"
			exit 1
		fi
		sleep 0.2
	done
fi

log "program (host): $*"
# In the background with this terminal's input, so that a signal to this script is handled at once
# (bash runs traps only between foreground commands)
ip netns exec "$HOST_NS" "$@" <&0 &
HOST_PID=$!
wait "$HOST_PID" && rc=0 || rc=$?
HOST_PID=
log "program exit code $rc"
exit "$rc"
