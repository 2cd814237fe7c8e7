/*
 * Builds a statistics report in three sections: general, build service and price service. Each
 * section reads tab-separated log files through Statistics and formats counts, averages and
 * durations. The general section also runs git in the repository directory to count release tags.
 * Every call rereads the files, and formatTimeString turns each millisecond value into days,
 * hours, minutes and seconds.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import java.nio.file.Files
import kotlin.math.max
import net.lanrelor.util.executeCommand
import net.lanrelor.util.getPathProperty
import org.evvavan.blacksmith.botStartTime
import org.evvavan.blacksmith.daysInMilliseconds
import org.evvavan.blacksmith.hoursInMilliseconds
import org.evvavan.blacksmith.minutesInMilliseconds
import org.evvavan.blacksmith.secondsInMilliseconds
import org.evvavan.blacksmith.data.Statistics
import org.evvavan.blacksmith.services.totalNumberOfCommits

class StatisticsCommand() : Command("stats", "statistics",
                                    description = "Displays various statistics about the bot, such as number of builds and average build time") {

    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        var output = ""
        output += generalSection()
        output += "\n\n"
        output += buildServiceSection()
        output += "\n\n"
        output += priceServiceSection()

        message.reply(output)
    }

    private fun generalSection(): String {
        // With printZeroTimes false, an uptime of one day, zero hours, five minutes and three
        // seconds reads "1 day, 5 minutes, 3 seconds".
        val timeSinceBotStart = formatTimeString(System.currentTimeMillis() - botStartTime, false)

        // Subtract the number of commits that already existed when the bot was created
        val commitsSinceBotCreated = totalNumberOfCommits.toInt() - 0x83BD

        // Tag names of the tagged (release) commits, oldest first; the releases after Forge 1.5.60 are counted
         fun getTags(): List <String> {
             // grep keeps the commit lines that carry a tag. The sed steps cut everything up to
             // the last ": ", a closing parenthesis, and anything after the first comma, and tac
             // reverses the order. For example, "commit abc (tag: forge-1.5.61, origin/master)"
             // becomes "forge-1.5.61".
             return executeCommand("git log --tags --decorate --simplify-by-decoration|grep ^commit|grep tag|sed -e 's/^.*: //' -e 's/)$//' -e 's/,.*$//'|tac", getPathProperty("repositoryDirectory")).stdOut.split("\n")
        }
       val tags = getTags()


        // If the tag is absent, indexOf returns -1 and every tag is counted; the empty line that the
        // split leaves when there are no tags is not.
        val releasesSinceBotCreated = tags.subList(tags.indexOf("forge-1.5.60") + 1, tags.size).count { it.isNotEmpty() }

        // Each line is split on tabs and its third field is taken as the command name; a line with
        // fewer than three fields throws IndexOutOfBoundsException.
        val commands = Files.readAllLines(Statistics.commandsFile)
        val totalCommandsUsed = commands.size
        val commandUsage = commands.map { it.split("\t")[2] }
        // groupBy keeps keys in order of first appearance, so lines naming build, stats, build
        // give "`build - 2`" then "`stats - 1`", joined by a tab.
        val commandUsageEach = commandUsage.groupBy { it }.map { Pair(it.key, it.value.size) }
        val commandUsageAsString = commandUsageEach.joinToString(separator = "\t", transform = {"`${it.first} - ${it.second}`"})

        // trimMargin runs after interpolation, so it strips the tabs up to each "|" and drops the
        // blank last line.
        return """**General**
			|Uptime: `$timeSinceBotStart`
			|Commits since bot created: `$commitsSinceBotCreated`
			|Releases since bot created: `$releasesSinceBotCreated`
			|Total bot commands used: `$totalCommandsUsed`
			|Command usage:
			|   $commandUsageAsString
		""".trimMargin()
    }

    private fun buildServiceSection(): String {
        val builds = Files.readAllLines(Statistics.buildsFile)
        val releases = Files.readAllLines(Statistics.releasesFile)
        val mergeRequests = Files.readAllLines(Statistics.branchesFile)
        
        val numberOfBuilds = builds.size
        val numberOfReleases = releases.size
        val numberOfMergeRequestCommitsBuilt = mergeRequests.size
        // The times are summed as Longs, so long totals do not overflow; max(1, ...) prevents
        // division by zero on an empty file.
        val averageBuildTime = builds.map { it.split("\t")[1].toLong() }.sum() / max(1, numberOfBuilds)
        val averageReleaseTime = releases.map { it.split("\t")[1].toLong() }.sum() / max(1, numberOfReleases)
        val averageMRBuildTime = mergeRequests.map { it.split("\t")[2].toLong() }.sum() / max(1, numberOfMergeRequestCommitsBuilt)
        // These strings start with a newline and a bar so that, once interpolated into the raw
        // string below, they form their own margin lines for trimMargin to clean.
        val averageBuildTimeString = if (numberOfBuilds != 0) "\n|Average snapshot build time: `${formatTimeString(averageBuildTime, false)}`" else ""
        val averageReleaseTimeString = if (numberOfReleases != 0) "\n|Average release build time: `${formatTimeString(averageReleaseTime, false)}`" else ""
        var successfulMergeRequestBuilds = 0
        // toBoolean is true only for "true" in any letter case, so any other value counts as
        // failed below, and the two counters always add up to the number of MR lines.
        mergeRequests.forEach { successfulMergeRequestBuilds += if (it.split("\t")[3].toBoolean()) 1 else 0}
        var failedMergeRequestBuilds = 0
        mergeRequests.forEach { failedMergeRequestBuilds += if (it.split("\t")[3].toBoolean()) 0 else 1}
        val uniqueMergeRequests = mergeRequests.distinctBy { it.split("\t")[1]}.size
        // This call keeps the default printZeroTimes of true, so zero units show, as in "0 days, 0
        // hours, 3 minutes, 12 seconds". The average uses integer division, so times of 5000 and
        // 6001 ms average 5500.
        val formattedMRInfo = if (numberOfMergeRequestCommitsBuilt > 0) "\n|Average MR build time: `${formatTimeString(averageMRBuildTime)}`\n" +
                "|Successful MR builds: `${successfulMergeRequestBuilds}`\n" +
                "|Failed MR builds: `${failedMergeRequestBuilds}`\n" +
                "|Unique MRs built: `${uniqueMergeRequests}`" else ""
        return """**Build Service**
			|Snapshots built: `$numberOfBuilds`$averageBuildTimeString
			|Releases performed: `$numberOfReleases`$averageReleaseTimeString
			|Merge request (MR) commits built: `$numberOfMergeRequestCommitsBuilt`$formattedMRInfo
		""".trimMargin()
    }

    private fun priceServiceSection(): String {
        val priceUpdates = Files.readAllLines(Statistics.pricesFile)
        val numberOfPriceUpdates = priceUpdates.size
        // The last line is taken as the latest update, with field 0 as its timestamp in
        // milliseconds. The 0L for an empty file is never shown, because formattedPriceInfo is
        // empty then.
        val timeSinceLastPriceUpdate = if (priceUpdates.isEmpty()) 0L else System.currentTimeMillis() - priceUpdates.last().split("\t")[0].toLong()
        // Field 2 is summed and divided by 1024 twice, so a total of 3145728 shows as 3.00 MB.
        val totalPriceUpdateDataProcessed = priceUpdates.map { it.split("\t")[2].toLong() }.sum() / 1024.0 / 1024.0
        val averagePriceUpdateDataProcessed = totalPriceUpdateDataProcessed / max(1, numberOfPriceUpdates)
        val averagePriceUpdateTime = priceUpdates.map { it.split("\t")[1].toInt() }.sum() / max(1, numberOfPriceUpdates)
        val scryfallData = Files.readAllLines(Statistics.scryfallBytesFile)
        val numberOfScryfallRequests = scryfallData.size
        val totalScryfallData = scryfallData.map { it.split("\t")[1].toLong() }.sum() / 1024.0 / 1024.0
        val averageScryfallData = totalScryfallData / max(1, numberOfScryfallRequests)
        val formattedPriceInfo = if (numberOfPriceUpdates > 0) "\n|Time since last price update: `${formatTimeString(timeSinceLastPriceUpdate, false)}`\n" +
                "|Average data processed per price update: `${averagePriceUpdateDataProcessed.format(2)} MB`\n" +
                "|Average time per price update: `${formatTimeString(averagePriceUpdateTime.toLong(),false)}`" else ""
        val formattedScryfallInfo = if (numberOfScryfallRequests > 0) "\n|Data downloaded from Scryfall: `${totalScryfallData.format(2)} MB`\n" +
                "|Average size of Scryfall request: `${averageScryfallData.format(2)} MB`" else ""
        return """**Price Service**
			|Price data updates: `$numberOfPriceUpdates`$formattedPriceInfo
			|Scryfall API requests: `$numberOfScryfallRequests`$formattedScryfallInfo
		""".trimMargin()
    }

    /* Time should be in milliseconds
	 */
    private fun formatTimeString(duration: Long, printZeroTimes: Boolean = true): String {
        var timeInMilliseconds = duration
        // Each unit is taken by division and the remainder carried on. If the constants hold the
        // usual lengths, 90061500 gives 1 day, 1 hour, 1 minute and 1 second, and the last 500 ms
        // are dropped.
        val timeInDays = timeInMilliseconds / daysInMilliseconds
        timeInMilliseconds %= daysInMilliseconds
        val timeInHours = timeInMilliseconds / hoursInMilliseconds
        timeInMilliseconds %= hoursInMilliseconds
        val timeInMinutes = timeInMilliseconds / minutesInMilliseconds
        timeInMilliseconds %= minutesInMilliseconds
        val timeInSeconds = timeInMilliseconds / secondsInMilliseconds
        timeInMilliseconds %= secondsInMilliseconds

        return buildString {
            // With printZeroTimes false only nonzero units show; the ", " left when seconds are zero
            // is dropped.
            if (timeInDays == 0L && printZeroTimes || timeInDays != 0L) append("$timeInDays ${getPlural("day", timeInDays)}, ")
            if (timeInHours == 0L && printZeroTimes || timeInHours != 0L) append("$timeInHours ${getPlural("hour", timeInHours)}, ")
            if (timeInMinutes == 0L && printZeroTimes || timeInMinutes != 0L) append("$timeInMinutes ${getPlural("minute", timeInMinutes)}, ")
            // With printZeroTimes false and a duration under one second, nothing is appended and
            // the result is an empty string.
            if (timeInSeconds == 0L && printZeroTimes || timeInSeconds != 0L) append("$timeInSeconds ${getPlural("second", timeInSeconds)}")
        }.removeSuffix(", ")
    }

    private fun getPlural(text: String, amount: Long): String {
        // Only an amount of exactly 1 stays singular, so 0 gives "days".
        return if (amount == 1L) text else text + "s"
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private fun Double.format(digits: Int) = String.format("%.${digits}f", this)
}
