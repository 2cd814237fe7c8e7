/*
 * Handles the bot's chat commands: about, latest snapshot, help, suggestion and statistics. Each
 * handler first records its use through logCommandUsage, which adds a tab-separated line to the
 * commands file, and then replies with text that starts with the author's mention.
 * handleStatistics reads that commands file along with the build, price and request files in the
 * statistics directory and the repository log, and turns them into one summary message.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.entities.message.Message

import java.nio.file.Files
import java.nio.file.StandardOpenOption

import kotlin.math.max
import kotlin.streams.toList

import net.lanrelor.util.executeCommand
import net.lanrelor.util.getPathProperty

import org.evvavan.blacksmith.data.Statistics

/**
 * Chained millisecond sizes; the largest, 86,400,000, still fits in an Int.
 */
val secondsInMilliseconds = 1000
val minutesInMilliseconds = 60 * secondsInMilliseconds
val hoursInMilliseconds = 60 * minutesInMilliseconds
val daysInMilliseconds = 24 * hoursInMilliseconds

fun handleAttribution(message: Message) {
    logCommandUsage("b!about", message)
    message.reply(
        "${getReplyMention(message)}\n" +
                "This is **Blacksmith $version**" + "\n" +
                "This bot was created by ExampleAuthor. " +
                "Source code can be found here: <https://git.example/exampleauthor/blacksmith>\n\n" +
                "Profile Icon: <https://photos.example/icon/0000000000>"
    )
}

fun handleLatestSnapshot(message: Message) {
    logCommandUsage("b!latest", message)
    // Sorts the files by last-modified time in ascending order, then reverses the list so first()
    // is the newest file; an empty directory makes first() throw; use closes the directory stream.
    val latestSnapshot = Files.list(getPathProperty("buildArtifactDirectory")).use { it.sorted { o1, o2 ->
        Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2))
    }.toList() }.reversed().first().fileName.toString()

    // For a name such as "x-desktop-1.6.5-SNAPSHOT-r34000.tar.bz2" this gives "1.6.5" and "34000";
    // if a delimiter is missing, substringAfter returns the whole name.
    val forgeVersion = latestSnapshot.substringAfter("-desktop-").substringBefore("-SNAPSHOT")
    val revision = latestSnapshot.substringAfter("SNAPSHOT-r").substringBefore(".tar.bz2")

    message.reply(
        "${getReplyMention(message)}\n" +
                "The latest snapshot is Forge $forgeVersion r$revision" +
                " and can be downloaded here:\n" +
                "https://snapshots.builds.example/$latestSnapshot"
    )
}

fun handleHelp(message: Message) {
    logCommandUsage("b!help", message)
    message.reply(
        "${getReplyMention(message)}" + " You can use the following commands:" + "\n" +
                "`b!latest` or `b!snapshot` or `b!version` - " +
                "Displays the latest Forge snapshot version and provides a link from which to download it\n" +
                "`b!stats` or `b!statistics` - " +
                "Displays various statistics about the bot, such as number of builds and average build time\n" +
                "`b!suggest <suggestion>` - " +
                "Drops your suggestion for bot improvements/features (not Forge itself!) in a box for the bot devs to read\n" +
                "`b!help` or `b!usage` - " +
                "Displays this help message\n" +
                "`b!about` or `b!attribution` - " +
                "Displays information about this bot"
    )
}

fun handleSuggestion(message: Message, messageContent: String) {
    logCommandUsage("b!suggest", message)
    // CREATE with APPEND makes the file on first use and adds one author-prefixed line per
    // suggestion after that.
    Files.write(
        getPathProperty("suggestionsFile"),
        "${message.author.name}: $messageContent\n"
            .toByteArray(charset("UTF-8")),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND
    )
    message.reply("${getReplyMention(message)} Thanks! I've dropped your suggestion in the box.")
}

fun handleStatistics(message: Message) {
    logCommandUsage("b!stats", message)

    // Splits the elapsed time into parts, largest first, so each step works on the remainder of
    // the one before; for example, 90,061,500 ms gives 1 day, 1 hour, 1 minute and 1 second.
    var timeSinceBotStart = System.currentTimeMillis() - botStartTime
    val uptimeInDays = timeSinceBotStart / daysInMilliseconds
    timeSinceBotStart %= daysInMilliseconds
    val uptimeInHours = timeSinceBotStart / hoursInMilliseconds
    timeSinceBotStart %= hoursInMilliseconds
    val uptimeInMinutes = timeSinceBotStart / minutesInMilliseconds
    timeSinceBotStart %= minutesInMilliseconds
    val uptimeInSeconds = timeSinceBotStart / secondsInMilliseconds
    timeSinceBotStart %= secondsInMilliseconds

    // The count is the current revision minus a fixed baseline, so revision 34000 gives 275.
    val commitsSinceBotCreated = getCurrentRevision() - 33725
    // grep keeps only the lines that start with "r"; the command runs in the repository directory
    // and its output is split into lines.
    val tags = executeCommand(
        "svn log http://svn.repository.example/forge/tags | grep '^r.*'",
        getPathProperty("repositoryDirectory")
    ).stdOut.split("\n")
    // Each log line starts with "r<revision>"; an empty line, or a message line that grep also
    // matched, has no revision and is not counted.
    val releasesSinceBotCreated = tags.filter { (it.split(" ")[0].drop(1).toIntOrNull() ?: 0) > 33639 }.size

    val builds = Files.readAllLines(getPathProperty("statisticsDirectory").resolve(Statistics.buildsFile))
    val numberOfBuilds = builds.size
    // Column 1 holds milliseconds, so the sum divided by the count and then by 1000 gives whole
    // seconds; max(1, ...) stops a division by zero when the file is empty. For example, 300000
    // and 330000 give 315 s, shown as 05:15.
    val averageBuildTime = builds.sumBy { it.split("\t")[1].toInt() } / max(1, numberOfBuilds) / 1000
    val averageBuildMinutes = averageBuildTime / 60
    val averageBuildSeconds = averageBuildTime % 60

    val priceUpdates = Files.readAllLines(getPathProperty("statisticsDirectory").resolve(Statistics.pricesFile))
    val numberOfPriceUpdates = priceUpdates.size
    // Column 2 holds a byte count and is converted to MB by dividing by 1024 twice. The sum is a
    // Long, so totals above 2 GB do not wrap.
    val totalPriceUpdateDataProcessed = priceUpdates.sumOf { it.split("\t")[2].toLong() }.toDouble() / 1024.0 / 1024.0
    // Average MB per update, with the same guard against zero lines.
    val averagePriceUpdateDataProcessed = totalPriceUpdateDataProcessed / max(1, numberOfPriceUpdates)

    val scryfallData =
        Files.readAllLines(getPathProperty("statisticsDirectory").resolve(Statistics.scryfallBytesFile))
    val numberOfScryfallRequests = scryfallData.size
    // Here the byte count is in column 1, not column 2 as in the prices file.
    val totalScryfallData = scryfallData.sumOf { it.split("\t")[1].toLong() }.toDouble() / 1024.0 / 1024.0
    val averageScryfallData = totalScryfallData / max(1, numberOfScryfallRequests)

    val commands = Files.readAllLines(getPathProperty("statisticsDirectory").resolve(Statistics.commandsFile))
    val totalCommandsUsed = commands.size
    // Column 2 is the command name that logCommandUsage writes; groupBy keeps the order in which
    // commands first appear, and the b!stats call now running is already counted because it was
    // logged at the top of this handler.
    val commandUsageEach =
        commands.groupBy { it.split("\t")[2] }.map { command -> Pair(command.key, command.value.size) }

    var output = ""
    output += "Uptime: `${formatUptimeString(uptimeInDays, uptimeInHours, uptimeInMinutes, uptimeInSeconds)}`\n"
    output += "Commits since bot created: `$commitsSinceBotCreated`\n"
    output += "Releases since bot created: `$releasesSinceBotCreated`\n"
    output += "Builds: `$numberOfBuilds`\n"
    // Averages are shown only when there is at least one entry, since with no entries the guarded
    // division yields 0.
    if (numberOfBuilds > 0) {
        output += "Average build time: `${format(averageBuildMinutes, 2)}:${format(averageBuildSeconds, 2)}`\n"
    }
    output += "Price data updates: `$numberOfPriceUpdates`\n"
    if (numberOfPriceUpdates > 0) {
        output += "Average data processed per price update: `${format(averagePriceUpdateDataProcessed, 2)} MB`\n"
    }
    output += "Scryfall API requests: `$numberOfScryfallRequests`\n"
    if (numberOfScryfallRequests > 0) {
        output += "Data downloaded from Scryfall: `${format(totalScryfallData, 2)} MB`\n"
        output += "Average size of Scryfall request: `${format(averageScryfallData, 2)} MB`\n"
    }
    output += "Total bot commands used: `$totalCommandsUsed`\n"
    output += "Command usage:\n"
    for (value in commandUsageEach) {
        // Entries start with a tab and end with no newline, so they all appear on one line.
        output += "\t`${value.first} - ${value.second}`"
    }

    message.reply(output)
}

fun formatUptimeString(
    uptimeInDays: Long,
    uptimeInHours: Long,
    uptimeInMinutes: Long,
    uptimeInSeconds: Long
): String {
    var output = ""
    // Only an exact 1 is singular; 0 is plural, as in "0 days".
    output += "$uptimeInDays day${if (uptimeInDays != 1L) "s" else ""}"
    output += ", "
    output += "$uptimeInHours hour${if (uptimeInHours != 1L) "s" else ""}"
    output += ", "
    output += "$uptimeInMinutes minute${if (uptimeInMinutes != 1L) "s" else ""}"
    output += ", "
    output += "$uptimeInSeconds second${if (uptimeInSeconds != 1L) "s" else ""}"
    return output
}

/**
 * Rounds to the given number of decimals using the default locale, so format(1.236, 2) gives
 * "1.24".
 */
fun format(value: Double, digits: Int) = "%.${digits}f".format(value)

/**
 * Pads with zeros to at least the given width, so format(5, 2) gives "05"; longer values are not
 * cut.
 */
fun format(value: Int, digits: Int) = "%0${digits}d".format(value)

fun logCommandUsage(command: String, message: Message) {
    // Writes timestamp, then name with mention, then command, separated by tabs; handleStatistics
    // groups on the third field.
    val path = getPathProperty("statisticsDirectory").resolve(Statistics.commandsFile)
    appendToFile(
        path, "${System.currentTimeMillis()}\t" +
                "${message.author.name}<@${message.author.id}>\t" +
                "$command"
    )
}

/**
 * The platform's mention syntax, built from the author's id.
 */
fun getReplyMention(message: Message) = "<@${message.author.id}>"
