/*
 * Exercises snapshot builds through BuildPoller.poll and b!build, using the sample checkout and
 * its origin repository. Each check notes how much the bot has posted, starts the work, and then
 * waits from that offset until the game line returns to the version. The tests share the snapshots
 * folder and the builds statistics file, so they compare line counts before and after instead of
 * fixed totals.
 */
package org.evvavan.blacksmith

import java.nio.file.Files
import java.time.Duration
import kotlin.streams.toList
import net.lanrelor.util.executeCommand
import org.evvavan.blacksmith.data.Statistics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildsTest {
    private val bot = TestBot
    private val buildPoller = bot.blacksmith.pollers[0]

    private fun snapshots() = Files.list(bot.work.resolve("snapshots")).use { it.toList() }.map { it.fileName.toString() }

    /**
     * Group 1 is the revision count and group 2 the short hash, as in
     * forge-1.6.5-SNAPSHOT-r3-abc123.tar.bz2. By default the hash is any run of lowercase hex.
     */
    private fun snapshotPattern(hash: String = "[0-9a-f]+") = Regex("forge-1\\.6\\.\\d+-SNAPSHOT-r(\\d+)-($hash)\\.tar\\.bz2")

    private fun buildWithCommand(): String {
        val from = bot.posted().length
        assertTrue(bot.say("b!build").contains("I have started a new snapshot build"))
        return bot.awaitBuild(from)
    }

    @Test
    fun pollerBuildsWhenNothingIsBuiltOrOriginHasNewCommits() {
        Files.createDirectories(bot.work.resolve("snapshots"))
        // An empty folder makes the poll see no built snapshot.
        snapshots().forEach { Files.delete(bot.work.resolve("snapshots").resolve(it)) }
        var from = bot.posted().length
        buildPoller.poll()
        bot.awaitBuild(from)
        assertTrue(snapshotPattern().matches(snapshots().single()), snapshots().toString())

        // A second clone pushes an empty commit, which puts origin one commit ahead of the
        // checkout.
        bot.run("git clone -q ../origin.git ../other && cd ../other && git -c user.name=Dev -c user.email=dev@sample.example commit -q --allow-empty -m Change && git push -q origin master")
        val pushed = bot.run("git rev-parse HEAD", "other")
        // The number of commits since the newest tag, which the file name must carry after "r".
        val sinceRelease = bot.run("git rev-list $(git describe --tags --abbrev=0)..HEAD --count", "other")
        bot.run("rm -rf ../other")
        from = bot.posted().length
        buildPoller.poll()
        bot.awaitBuild(from)
        val built = snapshotPattern().matchEntire(snapshots().single())!!.groupValues
        assertEquals(sinceRelease, built[1])
        // The file name holds an abbreviated hash, so it must be a prefix of the full one.
        assertTrue(pushed.startsWith(built[2]), "$pushed $built")

        // Nothing new: the poll queues no build before the one b!build asks for
        buildPoller.poll()
        // Splitting on the text gives one more part than there are occurrences, so 1 means the
        // text appeared once.
        assertEquals(1, buildWithCommand().split("playing: Updating local copy").size - 1)
    }

    @Test
    fun commandWritingMuchToStandardErrorFinishes() {
        // The timeout makes the test fail instead of hang if the call blocks while 20000 lines go
        // to standard error.
        val output = assertTimeoutPreemptively(Duration.ofSeconds(60)) { executeCommand("seq 20000 >&2; echo done", bot.work) }
        assertEquals("done", output.stdOut)
        assertEquals(20000, output.stdErr.lines().size)
    }

    @Test
    fun buildCommandBuildsASnapshot() {
        val builds = Files.readAllLines(Statistics.buildsFile).size
        val posted = buildWithCommand()
        assertTrue(posted.contains("playing: Building 1.6."), posted)
        assertEquals(builds + 1, Files.readAllLines(Statistics.buildsFile).size)
        val hash = bot.run("git rev-parse --short HEAD")
        assertTrue(snapshotPattern(hash).matches(snapshots().single()), snapshots().toString())
    }

    @Test
    fun failingBuildPostsItsLogToTheDevChannel() {
        val builds = Files.readAllLines(Statistics.buildsFile).size
        // Points the build at a module that does not exist, so the Maven build fails; the finally
        // block restores pom.xml.
        bot.run("sed -i 's|<module>forge-gui-desktop</module>|<module>missing</module>|' pom.xml")
        try {
            val posted = buildWithCommand()
            assertTrue(posted.contains("#dev Snapshot build failed. See the attached log for details.\n[file build-log.txt]\n"), posted)
            assertTrue(posted.contains("missing"), posted)
        } finally {
            bot.run("git checkout pom.xml")
        }
        // A failed build adds no line to the builds file.
        assertEquals(builds, Files.readAllLines(Statistics.buildsFile).size)
    }

    @Test
    fun latestNamesTheNewestSnapshotAndRelease() {
        // Builds first when no snapshot exists, because test order is not fixed.
        if (!Files.exists(bot.work.resolve("snapshots")) || snapshots().isEmpty()) buildWithCommand()
        val snapshot = snapshotPattern().matchEntire(snapshots().single())!!.groupValues
        val reply = bot.say("b!snapshot")
        assertTrue(reply.contains("The latest snapshot is Forge 1.6.") && reply.contains(" r${snapshot[1]} (${snapshot[2]})\n"), reply)
        assertTrue(Regex("The latest release is Forge 1\\.6\\.\\d+\n").containsMatchIn(reply), reply)
    }

    @Test
    fun statisticsCountsFromHistoryAndFiles() {
        val releases = bot.run("git tag").split("\n").count { it != "forge-1.5.60" }
        val reply = bot.say("b!statistics")
        assertTrue(reply.contains("**General**") && reply.contains("**Build Service**") && reply.contains("**Price Service**"), reply)
        assertTrue(reply.contains("Releases since bot created: `$releases`"), reply)
        assertTrue(reply.contains("Snapshots built: `${Files.readAllLines(Statistics.buildsFile).size}`"), reply)
        assertTrue(reply.contains("`b!stats - "), reply)
    }
}
