#!/usr/bin/env bash
# Starts on localhost the real Kafka broker (one KRaft node, SASL_PLAINTEXT with SCRAM-SHA-512,
# the user of src/main/resources/kafka-broker-summit.properties) and the schema registry
# stand-in, and stops them.
# Usage: broker.sh start | stop | run COMMAND...  (run: start, COMMAND, stop; COMMAND's status)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
work="$top/target/kafka"
props="$top/src/main/resources/kafka-broker-summit.properties"
prop() { sed -n "s/^org\.galvirio\.ccs\.kafka\.$1=//p" "$props"; }
broker_port=$(prop bootstrap.url | sed 's/.*://')
registry_port=$(prop registry.url | sed 's/.*://')
user=$(prop username)
password=$(prop password)

wait_port() {
    for _ in $(seq 1 120); do
        (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null && return 0
        sleep 1
    done
    echo "broker.sh: nothing answers on port $1" >&2
    return 1
}

start() {
    mkdir -p "$work"
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/broker-classpath.txt"
    mvn -B -q -f "$top/pom.xml" compile \
        org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$work/app-classpath.txt"
    rm -rf "$work/data"
    cat > "$work/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:$((broker_port + 1))
listeners=SASL_PLAINTEXT://localhost:$broker_port,CONTROLLER://localhost:$((broker_port + 1))
advertised.listeners=SASL_PLAINTEXT://localhost:$broker_port
listener.security.protocol.map=SASL_PLAINTEXT:SASL_PLAINTEXT,CONTROLLER:PLAINTEXT
controller.listener.names=CONTROLLER
inter.broker.listener.name=SASL_PLAINTEXT
sasl.enabled.mechanisms=SCRAM-SHA-512
sasl.mechanism.inter.broker.protocol=SCRAM-SHA-512
listener.name.sasl_plaintext.scram-sha-512.sasl.jaas.config=org.apache.kafka.common.security.scram.ScramLoginModule required username="$user" password="$password";
log.dirs=$work/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    local cp
    cp=$(cat "$work/broker-classpath.txt")
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
        -c "$work/server.properties" --add-scram "SCRAM-SHA-512=[name=$user,password=$password]" > "$work/format.log"
    nohup java -cp "$cp" kafka.Kafka "$work/server.properties" > "$work/broker.log" 2>&1 &
    echo $! > "$work/broker.pid"
    nohup java -cp "$top/target/classes:$(cat "$work/app-classpath.txt")" \
        org.galvirio.ccs.stubs.SchemaRegistryServer "$registry_port" > "$work/registry.log" 2>&1 &
    echo $! > "$work/registry.pid"
    wait_port "$broker_port"
    wait_port "$registry_port"
    echo "Kafka broker on localhost:$broker_port, schema registry on localhost:$registry_port"
}

stop() {
    for name in registry broker; do
        if [ -f "$work/$name.pid" ]; then
            pid=$(cat "$work/$name.pid")
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
            kill -9 "$pid" 2>/dev/null || true
            rm -f "$work/$name.pid"
        fi
    done
    echo "Kafka broker and schema registry stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        trap stop EXIT
        start
        "$@"
        ;;
    *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
