/*
 * Replies to the command with the newest file in the build artifact directory, parsed into a Forge
 * version and revision, plus a download link.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import java.nio.file.Files
import kotlin.streams.toList
import net.lanrelor.util.getPathProperty

class LatestSnapshotCommand : Command(arrayOf("latest", "snapshot", "version"), description = "Displays the latest Forge snapshot version and provides a link from which to download it") {
    override fun handleMessage( message: Message, messageContent: String ) {
        logCommandUsage( message )
        // Sorts ascending by modification time, reverses, and takes the first, so the newest file
        // wins; first() throws on an empty directory.
        val latestSnapshot = Files.list( getPathProperty( "buildArtifactDirectory" ) ).use { fileList ->
            fileList.sorted { o1, o2 -> // sort by last-modified time
                    Files.getLastModifiedTime( o1 ).compareTo( Files.getLastModifiedTime( o2 ) )
            }.toList().reversed().first().fileName.toString()
        }
        // For "x-desktop-1.5-SNAPSHOT-r100.tar.bz2" this gives "1.5" and "100"; a missing
        // delimiter leaves the whole name.
        val forgeVersion = latestSnapshot.substringAfter( "-desktop-" ).substringBefore( "-SNAPSHOT" )
        val revision = latestSnapshot.substringAfter( "SNAPSHOT-r" ).substringBefore( ".tar.bz2" )
        message.reply( "${getReplyMention( message )}\nThe latest snapshot is Forge $forgeVersion r$revision and can be downloaded here:\nhttps://snapshots.example/$latestSnapshot" )
    }
}
