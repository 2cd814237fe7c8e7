#!/usr/bin/env bash
# Starts Blacksmith here with its stand-ins: builds it, writes a config with absolute paths into the
# work folder (BLACKSMITH_WORK, default ./work), lays out the sample checkout there when it is
# missing, then runs the bot on the console. Arguments such as buildPollingEnabled=true are added to
# the config.
set -eu
cd "$(dirname "$0")/.."
work=$(realpath -m "${BLACKSMITH_WORK:-work}")
mkdir -p "$work"
[ -d "$work/forge" ] || stubs/sample.sh "$work"
mvn -q -B package -DskipTests
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt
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
CONFIG
    printf '%s\n' "$@"
} > "$work/blacksmith.properties"
export PROPERTIES_LOCATION="$work/blacksmith.properties"
exec java -cp "target/classes:$(cat target/classpath.txt)" org.evvavan.blacksmith.MainKt
