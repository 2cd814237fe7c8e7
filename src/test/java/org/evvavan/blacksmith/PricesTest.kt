package org.evvavan.blacksmith

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import org.evvavan.blacksmith.data.Statistics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PricesTest {
    private val bot = TestBot
    private val poller = bot.blacksmith.pollers[2]
    private val priceFile = bot.work.resolve("prices/all-prices.txt")
    private val backups = bot.work.resolve("prices/price-backups")
    private val announcement = Regex("#announcements New price data is available to download through Forge!\n")

    private fun announcements(from: Int) = announcement.findAll(bot.posted().substring(from)).count()

    @Test
    fun pricesCommandWritesThePriceFileAndBacksUpTheOldOne() {
        // The shell runs in the checkout folder, so this removes the prices folder beside it in
        // the work folder.
        bot.run("rm -rf ../prices")
        // A temporary file left by a run that failed midway
        Files.createDirectories(priceFile.parent)
        Files.writeString(priceFile.resolveSibling("all-prices.txt.tmp"), "Stale Card|OLD=999\n")
        val updates = Files.readAllLines(Statistics.pricesFile).size
        val requests = Files.readAllLines(Statistics.scryfallBytesFile).size
        var from = bot.posted().length
        assertTrue(bot.say("b!prices").contains("I have started generating a new price file"))
        bot.await(announcement, from)
        // The line from the stale temporary file is not in the result.
        assertEquals(listOf("Ashen Sentry|FSS=25", "Ember Hound|FSS=50", "Tide Caller (1)|FSS=10", "Tide Caller (2)|FSS=3",
                "Bramble Wall|SSS=150", "Thorn Sprite|SSS=300", "Ember Hound|SSS=20"), Files.readAllLines(priceFile))
        assertEquals(updates + 1, Files.readAllLines(Statistics.pricesFile).size)
        // The set list, three pages of the first set and two of the second
        assertEquals(requests + 6, Files.readAllLines(Statistics.scryfallBytesFile).size)

        // A price file present and no backup folder yet
        from = bot.posted().length
        bot.say("b!prices")
        bot.await(announcement, from)
        // The second run keeps the first file as exactly one backup.
        assertEquals(1, Files.list(backups).count())
    }

    @Test
    fun pollerUpdatesAMissingOrOutdatedPriceFileOnly() {
        Files.deleteIfExists(priceFile)
        var from = bot.posted().length
        poller.poll()
        bot.await(announcement, from)
        assertTrue(Files.exists(priceFile))

        // Fresh: the poll queues nothing before the update b!prices asks for
        from = bot.posted().length
        poller.poll()
        bot.say("b!prices")
        bot.await(announcement, from)
        // One announcement since the offset means the fresh file made the poll queue nothing.
        assertEquals(1, announcements(from))

        // Backdates the file by 25 hours, so the next poll treats it as outdated and announces
        // again.
        Files.setLastModifiedTime(priceFile, FileTime.fromMillis(System.currentTimeMillis() - 25 * 3600 * 1000L))
        from = bot.posted().length
        poller.poll()
        bot.await(announcement, from)
    }
}
