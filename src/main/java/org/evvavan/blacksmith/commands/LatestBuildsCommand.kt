/*
 * Answers a chat command with the newest snapshot and release names, chosen by last-modified time
 * from two artifact directories named by properties. The version and revision come from parsing
 * the newest snapshot's file name, and the reply ends with fixed download links.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import java.nio.file.Files
import kotlin.streams.toList
import net.lanrelor.util.getPathProperty

/**
 * Lists the current latest Forge release and snapshot and the URLs from which to download them.
 */
class LatestBuildsCommand : Command(arrayOf("latest", "snapshot", "version"), description = "Displays the latest Forge versions and provides links from which to download them") {
    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)
        // Sorts by modification time ascending, then reverses, so first() is the newest entry; an
        // empty directory makes first() throw. The use block closes the directory stream.
        val latestSnapshot = Files.list(getPathProperty("buildArtifactDirectory")).use {
                                            it.sorted { o1, o2 -> Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2)) }
                                                .toList().reversed().first().fileName.toString() }
        val releases = Files.list(getPathProperty("releaseArtifactDirectory").resolve("forge-gui-desktop")).use {
                                            it.sorted { o1, o2 -> Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2)) }
                                                .toList().reversed()}
        // Takes the newest entry whose name starts with "1"; throws if none does.
        val latestRelease = releases.asSequence().map { it.fileName.toString() }.first { it.startsWith("1") }

        // Example: "forge-1.6.20-SNAPSHOT-12345-abc.tar.bz2" gives "1.6.20".
        val forgeSnapshotVersion = latestSnapshot.substringAfter("forge-").substringBefore("-SNAPSHOT")
        // The same example leaves "12345-abc", split into ["12345", "abc"]; a name with no hyphen
        // there throws on revisionParts[1].
        val revisionParts = latestSnapshot.substringAfter("SNAPSHOT-").substringBefore(".tar.bz2").split("-")
        // Example: "12345 (abc)".
        val revision = "${revisionParts[0]} (${revisionParts[1]})"

        message.reply("${getReplyMention(message)}\n" +
                "The latest snapshot is Forge $forgeSnapshotVersion $revision\n" +
                "The latest release is Forge $latestRelease\n" +
                "You can always download the latest **snapshot** here: https://snapshots.downloads.example/latest/\n" +
                "You can always download the latest **release** here: https://releases.downloads.example/latest/")

    }
}
