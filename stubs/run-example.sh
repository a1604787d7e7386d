#!/usr/bin/env bash
# Makes the stub server's key pair when it is missing, starts the server on 127.0.0.1:443 and :80
# (root is needed for those ports), runs example/ against it under Robolectric and stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
keys=stubs/keys
password=stubpass
if [ ! -f $keys/trust.p12 ]; then
    mkdir -p $keys
    keytool -genkeypair -keystore $keys/server.p12 -storetype PKCS12 -storepass $password -alias server \
        -keyalg RSA -dname CN=data.example -ext SAN=dns:config.example,dns:data.example -validity 3650
    keytool -exportcert -keystore $keys/server.p12 -storepass $password -alias server -file $keys/server.crt
    keytool -importcert -noprompt -keystore $keys/trust.p12 -storetype PKCS12 -storepass $password \
        -alias server -file $keys/server.crt
fi
# org.json for the server comes from the android-all jar that the build already has.
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/server.classpath
java -cp "$(cat target/server.classpath)" stubs/server/StubServer.java $keys/server.p12 $password debug_trace heartbeat &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/443) 2> /dev/null; do
    kill -0 $server
    sleep 0.2
done
mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false \
    "-Dexample.args=-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=$keys/trust.p12 -Djavax.net.ssl.trustStorePassword=$password"
