// Console stand-in for Javacord 2's server, channel, role and user types (see DiscordAPI.kt).
package de.btobastian.javacord.entities

import de.btobastian.javacord.entities.message.Message
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class Server(val name: String, val roles: Collection<Role>) {
    var channels: Collection<Channel> = emptyList()
}

class Role(val name: String, val id: String)

class User(val name: String, val id: String, private val roles: Collection<Role>) {
    fun getRoles(server: Server): Collection<Role> = roles.filter { it in server.roles }
}

class Channel(val name: String, val server: Server) {
    /**
     * Prints the text instead of sending it, and the future completes with null, whereas in
     * Javacord 2 the future yields the sent message.
     */
    fun sendMessage(text: String): Future<Message?> {
        println("#$name $text")
        return CompletableFuture.completedFuture(null)
    }

    fun sendFile(file: File, caption: String? = null): Future<Message?> {
        val content = file.readBytes()
        println("#$name ${caption ?: ""}\n[file ${file.name}]\n${if (0.toByte() in content) "(${content.size} bytes)" else String(content)}")
        return CompletableFuture.completedFuture(null)
    }
}
