#!/usr/bin/env bash
# Runs COMMAND with the stand-in configuration CDN (StubCdn.java) up on a test host: the network
# namespace talvero-cdn at 198.51.100.2 (TEST-NET-2), reached by name as cdn.talvero.test:8443.
# Run as root. Usage: stubs/cdn/run.sh COMMAND...
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
ns=talvero-cdn
veth=talvero-veth0
export TALVERO_STUB_DIR="$root/target/stub-cdn"
dir=$TALVERO_STUB_DIR

ip netns del "$ns" 2>/dev/null || true
ip link del "$veth" 2>/dev/null || true
ip netns add "$ns"
ip link add "$veth" type veth peer name talvero-veth1
ip link set talvero-veth1 netns "$ns"
ip addr add 198.51.100.1/24 dev "$veth"
ip link set "$veth" up
ip netns exec "$ns" ip addr add 198.51.100.2/24 dev talvero-veth1
ip netns exec "$ns" ip link set talvero-veth1 up
ip netns exec "$ns" ip link set lo up

rm -rf "$dir"
mkdir -p "$dir"
keytool -genkeypair -alias cdn -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
    -dname CN=cdn.talvero.test -ext SAN=dns:cdn.talvero.test,dns:*.talvero.test,ip:198.51.100.2 \
    -validity 30 -keystore "$dir/tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias cdn -keystore "$dir/tls.p12" -storepass changeit -file "$dir/tls.pem" 2>/dev/null
keytool -importcert -noprompt -alias cdn -file "$dir/tls.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
printf '198.51.100.2 cdn.talvero.test\n127.0.0.1 localhost\n' > "$dir/hosts"

ip netns exec "$ns" java "$here/StubCdn.java" 198.51.100.2 8443 "$dir" > "$dir/stub.log" 2>&1 &
pid=$!
cleanup() {
    kill "$pid" 2>/dev/null || true
    wait "$pid" 2>/dev/null || true
    ip netns del "$ns" 2>/dev/null || true
}
trap cleanup EXIT

for _ in $(seq 1 60); do
    [ -s "$dir/public.key" ] && timeout 2 bash -c '</dev/tcp/198.51.100.2/8443' 2>/dev/null && break
    kill -0 "$pid" 2>/dev/null || { cat "$dir/stub.log" >&2; exit 1; }
    sleep 1
done
[ -s "$dir/public.key" ] || { echo "run.sh: the stand-in CDN did not start" >&2; cat "$dir/stub.log" >&2; exit 1; }

set +e
"$@"
status=$?
exit $status
