/*
 * Handles the release command as a two-step exchange. The first call asks for a confirmation
 * phrase and starts a timer. A later call that carries the configured phrase within the allowed
 * minutes starts a release through BuildService. Between calls the only state kept is in two
 * fields: whether a confirmation is awaited and when it was asked for.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import net.lanrelor.util.getBooleanProperty
import net.lanrelor.util.getIntProperty
import net.lanrelor.util.getStringProperty
import org.evvavan.blacksmith.Permissions
import org.evvavan.blacksmith.minutesInMilliseconds
import org.evvavan.blacksmith.services.BuildService

class ReleaseCommand(private val buildService: BuildService) : Command("release",
                                                                      description = "Performs a release using the next available version number", permission = Permissions.role("dev-core")) {

    /**
     * Neither field records who asked, so any message that reaches this handler while a
     * confirmation is pending is judged as the reply.
     */
    private var waitingForConfirmation: Boolean = false
    private var lastReleaseRequestTime: Long = 0

    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        var releaseConfirmation: String = getStringProperty("releaseConfirmationMessage")
        var mustTypeThis = ""

        if (getBooleanProperty("requireReleaseConfirmationRetyping")) {
            // Putting a zero-width space between every character makes the shown phrase differ
            // from the configured one, which the reply is compared with, so copy-pasting it from
            // the reply never matches and the user has to retype it.
            releaseConfirmation = releaseConfirmation.split("").joinToString("\u200B")
            mustTypeThis = " (you must type this)"
        }

        if (waitingForConfirmation) {
            // Example: with a wait time of 5, a reply 6 minutes after the request fails this check
            // and clears the pending state, so the next call starts over with a fresh prompt.
            if (System.currentTimeMillis() - lastReleaseRequestTime > getIntProperty("releaseConfirmationWaitTime") * minutesInMilliseconds) {
                message.reply("${getReplyMention(message)} You have waited too long to confirm the release. Please restart the process with `b!release`.")
                waitingForConfirmation = false
                return
            }
            if (messageContent == getStringProperty("releaseConfirmationMessage")) {
                message.reply("${getReplyMention(message)} I have started the release process. Please allow up to an hour for it to complete.")
                waitingForConfirmation = false

                if (getBooleanProperty("releasesAllowed")) {
                    buildService.doRelease()
                }
            } else {
                message.reply("${getReplyMention(message)} I didn't recognize that. Confirm that you would like to perform a release with `b!release $releaseConfirmation`$mustTypeThis")
            }
        } else {
            message.reply("${getReplyMention(message)} Confirmation is needed to start the release process. Please confirm that you would like to perform a release with `b!release $releaseConfirmation`$mustTypeThis")
            lastReleaseRequestTime = System.currentTimeMillis()
            waitingForConfirmation = true
        }
    }
}
