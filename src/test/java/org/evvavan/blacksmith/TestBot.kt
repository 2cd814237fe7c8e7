package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import net.lanrelor.util.properties
import org.evvavan.blacksmith.data.Statistics

/**
 * One bot for the whole test run, joined as the program joins it, on the Discord stand-in and
 * the example settings with a temporary work folder. Standard output holds what it posts.
 */
object TestBot {
    val work: Path = Files.createTempDirectory("blacksmith-test")
    val api = DiscordAPI("stubs/discord.properties")
    private val output = ByteArrayOutputStream()

    init {
        properties = Properties().apply {
            Files.newBufferedReader(Paths.get("blacksmith.properties.example")).use { load(it) }
            put("workingDirectory", work.toString())
            listOf("repositoryDirectory" to "forge", "buildArtifactDirectory" to "snapshots",
                    "releaseArtifactDirectory" to "releases", "buildLogDirectory" to "build-logs",
                    "statisticsDirectory" to "statistics", "suggestionsFile" to "suggestions.txt",
                    "priceFile" to "prices/all-prices.txt").forEach { (key, file) -> put(key, work.resolve(file).toString()) }
        }
        Statistics.initialize()
        System.setOut(PrintStream(output, true, "UTF-8"))
        Blacksmith().start(api)
    }

    fun posted() = output.toString("UTF-8")

    /** Types a console line and returns what the bot posted while handling it. */
    fun say(line: String): String {
        val before = posted().length
        api.receive(line)
        return posted().substring(before)
    }

    /** Waits for work done in the background to post the text, and returns all posted since `from`. */
    fun await(text: String, from: Int, seconds: Int = 300): String {
        repeat(seconds * 10) {
            if (posted().indexOf(text, from) >= 0) return posted().substring(from)
            Thread.sleep(100)
        }
        throw AssertionError("'$text' was not posted; posted:\n${posted().substring(from)}")
    }
}
