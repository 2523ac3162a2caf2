#!/usr/bin/env bash
# Builds and runs the tests. The tests run in a network namespace of their own (needs root):
# only loopback, with one non-loopback address as a phone has, so the app's stand-ins own their
# fixed ports and nothing the app probes (ARP neighbours, gateways) leaves this machine.
set -euo pipefail
cd "$(dirname "$0")/../.."
# Resolve every dependency and plugin first, while the network is there (one short test that
# talks to a stand-in on loopback only).
mvn -B -q test -Dtest=GetGMS_DatasTest
unshare -n sh -c 'ip link set lo up && ip addr add 10.253.0.1/32 dev lo && mvn -B test "$@"' sh "$@"
