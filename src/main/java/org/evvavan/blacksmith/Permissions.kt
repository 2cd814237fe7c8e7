/*
 * Builds message predicates: role passes when the author holds any listed role on the channel's
 * server, and userId passes on an exact author id match.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.entities.message.Message

class Permissions {
    companion object {
        fun role(vararg roles: String): (Message) -> Boolean {
            return { message: Message -> message.author.getRoles(message.channelReceiver.server).any { roles.contains(it.name) } };
        }

        fun userId(userId: String): (Message) -> Boolean {
            return { message: Message -> message.author.id == userId };
        }
    }
}
