#!/usr/bin/env bash
# Starts the stand-in proxy in run/ with the packed plugin (mvn package first), against the local MariaDB and Redis
# (scripts/start-services.sh), with the stand-ins of the outside servers (standin.StandIns: VK, Telegram, Discord,
# Mojang, IpGeoBase, paste, translation, SMTP) on this machine. Console lines are read from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p run/plugins/BungeeLibs
# the run settings (stubs/run), kept if already there: the local GeoIP DB and the stand-ins' addresses
cp -rn stubs/run/. run/ || true
cp target/BungeeLibs.jar run/plugins/BungeeLibs.jar
# the stand-in of the plugin SpigotLoggerForBungee, through which the proxy's log reaches log4j
cp target/BungeeLibs-spigotlogger.jar run/plugins/SpigotLoggerForBungee.jar
# the 'data' connection (logs, statistics) goes to the same database
[ -f run/plugins/BungeeLibs/mysql.yml ] || printf 'url: jdbc:mysql://localhost:3306/mserver\nusername: mserver\npassword: mserver\nuse-data: true\ndata-url: jdbc:mysql://localhost:3306/mserver\ndata-user: mserver\ndata-pass: mserver\n' > run/plugins/BungeeLibs/mysql.yml
[ -f run/plugins/BungeeLibs/redis.yml ] || printf 'host: localhost\nport: 6379\npassword: mserver\n' > run/plugins/BungeeLibs/redis.yml

java -cp "target/classes:$(cat target/classpath.txt)" standin.StandIns > run/standins.log 2>&1 &
standins=$!
trap 'kill $standins 2>/dev/null || true' EXIT
sleep 2

cd run
# the code serialises java.time values with Gson, which on Java 17 needs java.time opened to it
java --add-opens java.base/java.time=ALL-UNNAMED -cp "../target/BungeeLibs-proxy.jar:../target/proxy-libs/*" net.md_5.bungee.BungeeCordLauncher
