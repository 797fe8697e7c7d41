#!/usr/bin/env bash
# Starts one coupon service on this machine: ./run.sh 001_coupon|002_coupon|003_coupon [--spring.option=value ...]
# First Redis (Debian's redis-server) and the MongoDB stand-in (stubs/ MongoStandIn, in memory), each only if
# nothing answers on its port yet; they are left running for the next service. It stops nothing it did not start.
set -e
cd "$(dirname "$0")"
part=${1:?usage: ./run.sh 001_coupon|002_coupon|003_coupon [--spring.option=value ...]}
shift
jar=$part/target/$part-1.0.0.jar
flags="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED --add-exports java.base/sun.net.www.protocol.jar=ALL-UNNAMED"
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

[ -f "$jar" ] || mvn -B -q -DskipTests package
answers 6379 || redis-server --port 6379 --bind 127.0.0.1 --save '' --daemonize yes
if ! answers 27017; then
    nohup java -cp "$jar" -Dloader.main=kr.soltadex.stubs.MongoStandIn \
        org.springframework.boot.loader.PropertiesLauncher > mongo-stand-in.log 2>&1 &
    for _ in $(seq 50); do answers 27017 && break; sleep 0.2; done
fi
exec java $flags -jar "$jar" "$@"
