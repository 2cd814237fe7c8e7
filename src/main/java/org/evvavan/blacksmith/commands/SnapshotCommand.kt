/*
 * Starts a snapshot build through BuildService and tells the caller that it has begun.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import org.evvavan.blacksmith.Permissions
import org.evvavan.blacksmith.services.BuildService

class SnapshotCommand(private val buildService: BuildService) : Command("build",
                                                                       description = "Builds a new snapshot", permission = Permissions.role("dev-core")) {
    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        // The reply below is sent once buildSnapshot returns; nothing here checks how the build
        // turns out.
        buildService.buildSnapshot()

        message.reply("${getReplyMention(message)} I have started a new snapshot build. Please allow a couple minutes for it to complete.")
    }
}
