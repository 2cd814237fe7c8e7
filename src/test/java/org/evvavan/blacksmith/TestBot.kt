package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import net.lanrelor.util.executeCommand
import net.lanrelor.util.properties
import org.evvavan.blacksmith.data.Statistics
import stubs.startWebStandIns

/**
 * One bot for the whole test run, joined as the program joins it, on the Discord stand-in and
 * the example settings with a temporary work folder that holds the sample checkout, and with the
 * web stand-ins on a free port. Standard output holds what the bot and the stand-ins print.
 */
object TestBot {
    /**
     * A fresh temporary folder for each test run.
     */
    val work: Path = Files.createTempDirectory("blacksmith-test")
    val api = DiscordAPI("stubs/discord.properties")
    val blacksmith = Blacksmith()
    private val output = ByteArrayOutputStream()
    val webData: Path = work.resolve("web-data.json")

    init {
        // Settings are in place before Statistics.initialize and start run.
        properties = Properties().apply {
            Files.newBufferedReader(Paths.get("blacksmith.properties.example")).use { load(it) }
            put("workingDirectory", work.toString())
            listOf("repositoryDirectory" to "forge", "buildArtifactDirectory" to "snapshots",
                    "releaseArtifactDirectory" to "releases/forge", "buildLogDirectory" to "build-logs",
                    "statisticsDirectory" to "statistics", "suggestionsFile" to "suggestions.txt",
                    "priceFile" to "prices/all-prices.txt").forEach { (key, file) -> put(key, work.resolve(file).toString()) }
        }
        Statistics.initialize()
        // waitFor ensures the sample checkout exists before the bot starts.
        ProcessBuilder("stubs/sample.sh", work.toString()).inheritIO().start().waitFor()
        // Output is captured only from here, with autoflush so posted() sees each print at once.
        System.setOut(PrintStream(output, true, "UTF-8"))
        // Each "@WORK@" in the data becomes the work folder path.
        Files.writeString(webData, Files.readString(Paths.get("stubs/web-data.json")).replace("@WORK@", work.toString()))
        // Port 0 picks a free port for each server.
        val (server, forum) = startWebStandIns(0, 0, webData)
        val url = "http://localhost:${server.address.port}"
        properties!!.putAll(mapOf("gitLabApiUrl" to "$url/gitlab/api/v4", "gitLabApiPrivateToken" to "sample-token",
                "scryfallApiUrl" to "$url/scryfall", "mtgJsonAllCardsUrl" to "$url/mtgjson/json/AllCards.json.zip",
                "forumUrl" to "http://localhost:${forum.localPort}/forum", "slightlyMagicUsername" to "release-bot", "slightlyMagicPassword" to "sample-password"))
        // This start skips loadProperties, so the test settings above are kept.
        blacksmith.start(api)
    }

    /** Runs a shell command in the sample checkout, or in the folder given, and returns its output. */
    fun run(command: String, folder: String = "forge") = executeCommand(command, work.resolve(folder)).stdOut

    fun posted() = output.toString("UTF-8")

    /** Types a console line and returns what the bot posted while handling it. */
    fun say(line: String): String {
        val before = posted().length
        // Listeners run on this thread, so the reply is posted before receive returns; background
        // work posts later.
        api.receive(line)
        return posted().substring(before)
    }

    /** Waits for work done in the background to post the pattern, and returns all posted since `from`. */
    fun await(pattern: Regex, from: Int, seconds: Int = 300): String {
        // Polls every 100 ms; the default 300 s allows 3000 checks.
        repeat(seconds * 10) {
            if (pattern.containsMatchIn(posted().substring(from))) return posted().substring(from)
            Thread.sleep(100)
        }
        throw AssertionError("'$pattern' was not posted; posted:\n${posted().substring(from)}")
    }

    /** Waits for a snapshot build (or the work after it) to set the game line back to the version. */
    fun awaitBuild(from: Int) = await(Regex("playing: [\\d.]+r\\d+\n"), from)
}
