/*
 * Handles the suggest command by appending the author's name and message text as one UTF-8 line to
 * the file named by the suggestionsFile property, then replying to the sender.
 */
package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import net.lanrelor.util.getPathProperty
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardOpenOption

class SuggestionCommand : Command(
        arrayOf("suggest"),
        "<suggestion>",
        "Drops your suggestion for bot improvements/features (not Forge itself!) in a box for the bot devs to read") {

    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        val suggestion = "${message.author.name}: $messageContent\n".toByteArray(charset("UTF-8"))
        // CREATE with APPEND makes the file on first use and keeps earlier suggestions instead of
        // overwriting them.
        Files.write(getPathProperty("suggestionsFile"), suggestion, StandardOpenOption.CREATE, StandardOpenOption.APPEND)

        message.reply(getReplyMention(message) + " Thanks! I've dropped your suggestion in the box.")
    }

}
