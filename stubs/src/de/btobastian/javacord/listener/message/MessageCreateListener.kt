// Console stand-in for Javacord 2's message listener (see DiscordAPI.kt).
package de.btobastian.javacord.listener.message

import de.btobastian.javacord.DiscordAPI
import de.btobastian.javacord.entities.message.Message

fun interface MessageCreateListener {
    fun onMessageCreate(api: DiscordAPI, message: Message)
}
