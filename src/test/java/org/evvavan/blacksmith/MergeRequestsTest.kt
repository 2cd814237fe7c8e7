package org.evvavan.blacksmith

import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.Files
import kotlin.streams.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.mapper

class MergeRequestsTest {
    private val bot = TestBot
    private val poller = bot.blacksmith.pollers[1]
    private val link = "https://git.codehost.example/core-developers/forge/merge_requests/"

    /**
     * Takes each title from between the "]  " after the state and the " - <" before its link.
     */
    private fun titles(reply: String) = Regex("\\]  (.*) - <$link").findAll(reply).map { it.groupValues[1] }.toList()

    @Test
    fun mergeRequestById() {
        assertEquals("#general [ᴏᴘᴇɴ]  Sort the deck editor by name - <${link}3>\n", bot.say("b!mr 3"))
        assertEquals("#general <@1001> A merge request with that ID was not found.\n", bot.say("b!mr 42"))
    }

    @Test
    fun searchShowsOpenFirstAndOthersWithAllOrWhenNoneIsOpen() {
        var reply = bot.say("b!mr sort")
        // Four requests match "sort". Without --all only the two open ones are listed, and the
        // footer counts the other two.
        assertEquals(listOf("WIP: Sort by colour", "Sort the deck editor by name"), titles(reply))
        assertTrue(reply.endsWith("[4 total merge requests found — 2 not shown]\n"), reply)
        // With --all, three of the four are listed.
        assertEquals(listOf("WIP: Sort by colour", "Sort the deck editor by name", "Sort the card list by cost"), titles(bot.say("b!mr sort --all")))
        reply = bot.say("b!mr sort --all --limit=1")
        assertEquals(listOf("WIP: Sort by colour"), titles(reply))
        // --limit=1 lists one of the four, which leaves three not shown.
        assertTrue(reply.endsWith("— 3 not shown]\n"), reply)
        // "sort tokens" has no open match, so the request that is not open is shown without --all.
        assertEquals(listOf("Sort tokens by name"), titles(bot.say("b!mr sort tokens")))
        assertTrue(bot.say("b!mr no such thing").contains("No open merge requests were found with that search string. Add `--all`"))
        assertTrue(bot.say("b!mr no such thing --all").contains("No merge requests were found with that search string."))
        assertTrue(bot.say("b!mr --help").contains("`b!mr <id>` - Links a single merge request"))
    }

    @Test
    fun pollerBuildsNewAndChangedOpenRequestsAndForgetsClosedOnes() {
        val original = Files.readString(bot.webData)
        val statuses = Regex("GitLab: project 2 commit (\\w+) \\(([\\w-]+)\\) status (\\w+): https")
        fun built(posted: String) = statuses.findAll(posted).map { it.groupValues.drop(1) }.toSet()
        fun logs() = Files.list(bot.work.resolve("build-logs")).use { it.toList() }.map { it.fileName.toString() }
        try {
            var from = bot.posted().length
            poller.poll()
            // Newest first: the failing request, then the other; then its build sets the game back
            bot.await(Regex("status success"), from)
            // Starting the wait at the last status post makes it end only when the build after
            // both branch builds sets the game line back.
            bot.awaitBuild(bot.posted().lastIndexOf("GitLab: "))
            var posted = bot.posted().substring(from)
            assertEquals(setOf(listOf("3b2c3d4e5f60718293a4b5c6d7e8f90123456789", "sort-by-name", "success"),
                    listOf("4c3d4e5f60718293a4b5c6d7e8f9012345678901", "broken-build", "failed")), built(posted))
            // The failed build's log is kept, named by id, author and branch.
            assertTrue(logs().any { it.startsWith("maven-output-4-bob-broken-build-") }, logs().toString())

            // Nothing changed: the poll queues no branch build before the snapshot b!build asks for
            from = bot.posted().length
            poller.poll()
            bot.say("b!build")
            // No status posts means neither unchanged request was rebuilt.
            assertEquals(setOf<List<String>>(), built(bot.awaitBuild(from)))

            val data = mapper.readTree(bot.webData.toFile())
            val requests = data["gitlab"]["merge_requests"].associateBy { it["iid"].asInt() }
            (requests[3] as ObjectNode).put("sha", "3e0000000000000000000000000000000000000e")
            (requests[4] as ObjectNode).put("state", "closed")
            mapper.writeValue(bot.webData.toFile(), data)
            from = bot.posted().length
            poller.poll()
            posted = bot.awaitBuild(from)
            assertEquals(setOf(listOf("3e0000000000000000000000000000000000000e", "sort-by-name", "success")), built(posted))
            assertTrue(logs().none { it.startsWith("maven-output-4-") }, logs().toString())
            // The first tab field of each line is a request id; only 3 is still remembered.
            val remembered = Files.readAllLines(bot.work.resolve("mergeRequest.db")).map { it.split("\t")[0] }
            assertEquals(listOf("3"), remembered)
        } finally {
            Files.writeString(bot.webData, original)
        }
    }
}
