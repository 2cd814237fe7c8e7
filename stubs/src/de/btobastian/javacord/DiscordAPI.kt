// Console stand-in for Javacord 2's DiscordAPI (Javacord 2 is not on Maven Central). One server,
// read from a small properties file, takes each line on standard input as a message and prints
// everything the bot posts to standard output as "#channel text".
package de.btobastian.javacord

import de.btobastian.javacord.entities.Channel
import de.btobastian.javacord.entities.Role
import de.btobastian.javacord.entities.Server
import de.btobastian.javacord.entities.User
import de.btobastian.javacord.entities.message.Message
import de.btobastian.javacord.listener.message.MessageCreateListener
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Properties
import kotlin.concurrent.thread

object Javacord {
    /**
     * The token and bot flag are ignored here, unlike Javacord, whose API logs in with the token.
     */
    fun getApi(token: String, bot: Boolean): DiscordAPI = DiscordAPI("stubs/discord.properties")
}

class DiscordAPI(configFile: String) {
    private val listeners = mutableListOf<MessageCreateListener>()
    private val users: List<User>
    val servers: Collection<Server>

    init {
        val config = Properties()
        InputStreamReader(FileInputStream(configFile), Charsets.UTF_8).use { config.load(it) }
        fun list(key: String) = config.getProperty(key, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val roles = list("roles").mapIndexed { i, name -> Role(name, "${2001 + i}") }
        val server = Server(config.getProperty("server"), roles)
        server.channels = list("channels").map { Channel(it, server) }
        users = list("users").mapIndexed { i, name -> User(name, "${1001 + i}", roles.filter { it.name in list("$name.roles") }) }
        servers = listOf(server)
    }

    /** The console needs no connection. */
    fun connectBlocking() = Unit

    /** The first listener starts reading standard input on its own thread, one message a line. */
    fun registerListener(listener: MessageCreateListener) {
        listeners += listener
        if (listeners.size == 1) thread(name = "console") { System.`in`.bufferedReader().forEachLine { receive(it) } }
    }

    /** A line from the first user in the first channel, or from user NAME when it starts "NAME: ". */
    fun receive(line: String) {
        val author = users.firstOrNull { line.startsWith("${it.name}: ") }
        val message = Message(author ?: users.first(), servers.first().channels.first(),
                if (author == null) line else line.substringAfter(": "))
        listeners.forEach { it.onMessageCreate(this, message) }
    }

    fun setGame(game: String) = println("playing: $game")
}
