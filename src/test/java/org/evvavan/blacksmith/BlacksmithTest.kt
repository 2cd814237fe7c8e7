/*
 * Checks the help and about replies, suggestion saving and the dispatch rules through the shared
 * TestBot, comparing only what the bot posted for each line.
 */
package org.evvavan.blacksmith

import java.nio.file.Files
import net.lanrelor.util.properties
import org.evvavan.blacksmith.data.Statistics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BlacksmithTest {
    private val bot = TestBot

    @Test
    fun helpListsTheCommands() {
        val reply = bot.say("b!usage")
        assertTrue(reply.startsWith("#general <@1001> You can use the following commands:"), reply)
        assertTrue(reply.contains("`b!suggest <suggestion>`"), reply)
    }

    @Test
    fun aboutNamesTheVersion() {
        val reply = bot.say("b!about")
        assertTrue(Regex("This is \\*\\*Blacksmith v\\d+\\.\\d+").containsMatchIn(reply), reply)
    }

    @Test
    fun suggestionIsDroppedInTheBox() {
        assertEquals("#general <@1001> Thanks! I've dropped your suggestion in the box.\n", bot.say("b!suggest more dice"))
        assertTrue(Files.readAllLines(bot.work.resolve("suggestions.txt")).contains("alice: more dice"))
    }

    @Test
    fun dispatchMatchesPrefixRefusesAndGoesOnAfterAFailure() {
        // A name with more text stuck to it, or text before the prefix, gets no reply at all.
        assertEquals("", bot.say("b!helpme"))
        assertEquals("", bot.say("say b!help"))
        // Nothing after the name hands the command the whole text
        assertTrue(bot.say("b!mr").contains("Please supply either an ID"))
        assertEquals("#general <@1002> You don't have permission to use that command.\n", bot.say("guest: b!build"))
        // With no snapshot folder b!latest throws; the bot logs it and answers the next command
        val snapshots = properties!!.put("buildArtifactDirectory", bot.work.resolve("none").toString())
        try {
            assertEquals("", bot.say("b!version"))
        } finally {
            properties!!["buildArtifactDirectory"] = snapshots
        }
        assertTrue(bot.say("b!help").contains("You can use the following commands"))
        // The third tab-separated field of each logged line is the command name; the refused
        // b!build is not there.
        val logged = Files.readAllLines(Statistics.commandsFile).map { it.split("\t")[2] }
        assertTrue(logged.containsAll(listOf("b!mr", "b!latest")) && !logged.contains("b!build"), logged.toString())
    }
}
