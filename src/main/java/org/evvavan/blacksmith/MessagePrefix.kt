/*
 * Tests whether a message matches a prefix and strips it from content.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.entities.message.Message

interface MessagePrefix {
    fun matches(message: Message, messageContent: String): Boolean;
    fun messageWithoutPrefix(messageContent: String): String;
}
