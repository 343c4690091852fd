#!/bin/sh
# Starts the Agnai stand-in (stubs/characters.txt, port 3001) and the console server in ./run, with
# run/config/arichat.json pointing at that stand-in; stops the stand-in when the server ends.
cd "$(dirname "$0")/.." && . stubs/chrome.sh
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
classpath="$PWD/target/classes:$(cat target/classpath.txt)"
mkdir -p run/config && echo '{"chatmod": true, "headless": true, "local": true, "port": 3001}' > run/config/arichat.json
java -cp "$classpath" agnai.Agnai stubs/characters.txt 3001 &
agnai=$!
(cd run && java -cp "$classpath" net.minecraft.server.ConsoleServer)
kill $agnai
