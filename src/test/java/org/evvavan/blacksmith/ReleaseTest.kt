package org.evvavan.blacksmith

import java.nio.file.Files
import net.lanrelor.util.post
import net.lanrelor.util.properties
import org.evvavan.blacksmith.data.Statistics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReleaseTest {
    private val bot = TestBot

    private fun <T> withSettings(settings: Map<String, String>, block: () -> T): T {
        // Saves the current value of each key before it is overwritten, for the finally block to
        // restore.
        val old = settings.keys.associateWith { properties!![it] }
        properties!!.putAll(settings)
        try {
            return block()
        } finally {
            properties!!.putAll(old)
        }
    }

    @Test
    fun confirmationMustBeRetypedInTimeAndReleasesAllowed() {
        // The prompt puts a zero-width space after each letter, so pasting it back, as the next
        // line does, is not recognized. Only the plainly typed phrase is accepted.
        assertTrue(bot.say("b!release").contains("Please confirm that you would like to perform a release with `b!release \u200Br\u200Be\u200Bl"))
        assertTrue(bot.say("b!release \u200Br\u200Be\u200Bl\u200Be\u200Ba\u200Bs\u200Be\u200B \u200Bi\u200Bt\u200B").contains("I didn't recognize that."))
        assertTrue(bot.say("b!release release me").contains("I didn't recognize that."))
        // Retyped, with releases not allowed: the reply, and no release is queued before the build b!build asks for
        val from = bot.posted().length
        assertTrue(bot.say("b!release release it").contains("I have started the release process."))
        bot.say("b!build")
        // ReleaseCommand and b!build share one BuildService thread, so a queued release would run
        // before this build finishes.
        assertTrue(!bot.awaitBuild(from).contains("Performing release"))

        withSettings(mapOf("releaseConfirmationWaitTime" to "0")) {
            bot.say("b!release")
            // With a wait time of zero, 5 ms is already too long.
            Thread.sleep(5)
            assertTrue(bot.say("b!release release it").contains("You have waited too long to confirm the release."))
        }
    }

    @Test
    fun refusedForumLoginIsAnsweredWithItsPage() {
        val response = post("${properties!!["forumUrl"]}/ucp.php?mode=login", listOf("username" to "release-bot", "password" to "wrong"))
        assertEquals(403, response.code)
        assertTrue(response.body.contains("incorrect username or password"), response.body)
    }

    @Test
    fun confirmedReleaseTagsDeploysPostsAndBuildsTheNextSnapshot() {
        val releases = Files.readAllLines(Statistics.releasesFile).size
        val from = bot.posted().length
        withSettings(mapOf("releasesAllowed" to "true")) {
            bot.say("b!release")
            bot.say("b!release release it")
            // The release ends by building the next snapshot, 1.6.6r2, and up to 600 seconds are
            // allowed for it.
            bot.await(Regex("playing: Building 1\\.6\\.6r2\n"), from, 600)
            // Then waits for that build to finish.
            bot.awaitBuild(bot.posted().lastIndexOf("playing: Building"))
        }
        val posted = bot.posted().substring(from)
        listOf("#releases <@&2001> Card statistics and forum post source for this release:\n[file EditionTrackingResults.zip]\n",
                "#releases \n[file ForumPost.txt]\n[color=#008486][size=200][b]Forge: ",
                "Forum: new topic 1 in forum 26: Forge Release ",
                "Forum: reply to topic 1 in forum 26:\n[spoiler=DistinctStats.txt]\nDistinct cards\n5 cards implemented out of 6",
                "#releases <@&2001> The release topic has been posted here: ${properties!!["forumUrl"]}/viewtopic.php?f=26&t=1\n",
                "#announcements A new release is now available here! ${properties!!["forumUrl"]}/viewtopic.php?f=26&t=1\n",
                "#releases <@&2001> A new release is ready here: https://releases.builds.example/forge/forge-gui-desktop/1.6.5/"
        ).forEach { assertTrue(posted.contains(it), "'$it' in\n$posted") }

        val readme = bot.run("git show forge-1.6.5:forge-gui/README.txt", "origin.git")
        // The README in the tag lists the new cards in either order.
        assertTrue(readme.contains("5 cards in total.") && Regex("- New Cards -\n(Bramble Wall; Thorn Sprite|Thorn Sprite; Bramble Wall)\n").containsMatchIn(readme), readme)
        // After the release, master carries the next snapshot version and fresh README and CHANGES
        // files.
        assertTrue(bot.run("git show master:pom.xml", "origin.git").contains("<version>1.6.6-SNAPSHOT</version>"))
        assertTrue(bot.run("git show master:forge-gui/README.txt", "origin.git").startsWith("This file is automatically updated"))
        assertTrue(bot.run("git show master:forge-gui/release-files/CHANGES.txt", "origin.git").startsWith("- Bug fixes -\nAs always"))
        assertTrue(Files.exists(bot.work.resolve("releases/forge/forge-gui-desktop/1.6.5/forge-gui-desktop-1.6.5.tar.bz2")))
        assertEquals(releases + 1, Files.readAllLines(Statistics.releasesFile).size)
    }
}
