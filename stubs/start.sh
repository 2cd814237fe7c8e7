#!/usr/bin/env bash
# Starts Blacksmith here with its stand-ins: builds it, writes a config with absolute paths into the
# work folder (BLACKSMITH_WORK, default ./work), lays out the sample checkout there when it is
# missing, starts the web stand-ins on port WEB_STANDIN_PORT (default 8089; the forum on the next)
# with the data file work/web-data.json, then runs the bot on the console. Arguments such as buildPollingEnabled=true
# are added to the config.
set -eu
cd "$(dirname "$0")/.."
work=$(realpath -m "${BLACKSMITH_WORK:-work}")
mkdir -p "$work"
[ -d "$work/forge" ] || stubs/sample.sh "$work"
mvn -q -B package -DskipTests
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
port=${WEB_STANDIN_PORT:-8089}
url=http://localhost:$port
sed "s|@WORK@|$work|g" stubs/web-data.json > "$work/web-data.json"
java -cp "$classpath" stubs.WebStandInsKt "$port" "$work/web-data.json" &
trap "kill $!" EXIT
until (exec 3<>"/dev/tcp/localhost/$((port + 1))") 2>/dev/null; do sleep 0.2; done
{
    cat blacksmith.properties.example
    cat <<CONFIG
discordToken=console
workingDirectory=$work
repositoryDirectory=$work/forge
buildArtifactDirectory=$work/snapshots
releaseArtifactDirectory=$work/releases/forge
buildLogDirectory=$work/build-logs
statisticsDirectory=$work/statistics
suggestionsFile=$work/suggestions.txt
priceFile=$work/prices/all-prices.txt
nginxUpdateScript=date >> nginx-updates.log
gitLabApiUrl=$url/gitlab/api/v4
gitLabApiPrivateToken=sample-token
scryfallApiUrl=$url/scryfall
mtgJsonAllCardsUrl=$url/mtgjson/json/AllCards.json.zip
forumUrl=http://localhost:$((port + 1))/forum
slightlyMagicUsername=release-bot
slightlyMagicPassword=sample-password
CONFIG
    printf '%s\n' "$@"
} > "$work/blacksmith.properties"
export PROPERTIES_LOCATION="$work/blacksmith.properties"
java -cp "$classpath" org.evvavan.blacksmith.MainKt
