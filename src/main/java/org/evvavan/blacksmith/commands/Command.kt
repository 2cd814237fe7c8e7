package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import org.evvavan.blacksmith.MessagePrefix

/**
 * A command typed as "b!" and one of its names, followed by what the command is given.
 */
abstract class Command(
    val names: Array<String>,
    val arguments: String = "",
    val description: String = "",
    val requiredRole: (Message) -> Boolean = { true }
) : MessagePrefix {

    // Commands built this way leave arguments empty.
    constructor(vararg names: String, description: String, permission: (Message) -> Boolean = { true }) :
            this(arrayOf(*names), description = description, requiredRole = permission)

    abstract fun handleMessage(message: Message, messageContent: String)

    // The name must end the text or be followed by a space, so "b!helpme" does not match "help".
    override fun matches(message: Message, messageContent: String) =
        names.any { messageContent == "b!$it" || messageContent.startsWith("b!$it ") }

    /**
     * The text after "b!name ", or the whole text when nothing follows the name.
     */
    override fun messageWithoutPrefix(messageContent: String) = messageContent.substringAfter(" ", messageContent)

    // Usage is logged under the first name, so aliases count as that name.
    fun logCommandUsage(message: Message) = org.evvavan.blacksmith.logCommandUsage("b!${names[0]}", message)

    fun getReplyMention(message: Message) = org.evvavan.blacksmith.getReplyMention(message)
}
