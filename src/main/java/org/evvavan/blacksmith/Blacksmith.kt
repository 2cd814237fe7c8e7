/*
 * Starts the bot: loads settings, opens statistics, connects to Discord, and then sets up commands
 * and pollers on the connected API. One BuildService and one PricingService are shared by the
 * commands and pollers that use them, so each service's work waits its turn on that service's
 * single background thread. Each incoming message goes through handleMessage. It picks the first
 * command whose name matches, checks that command's role predicate, and runs it, logging any
 * exception.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import de.btobastian.javacord.Javacord
import de.btobastian.javacord.entities.message.Message
import de.btobastian.javacord.listener.message.MessageCreateListener
import net.lanrelor.util.getStringProperty
import net.lanrelor.util.loadProperties
import org.apache.logging.log4j.LogManager
import org.evvavan.blacksmith.commands.Command
import org.evvavan.blacksmith.commands.LatestBuildsCommand
import org.evvavan.blacksmith.commands.MergeRequestCommand
import org.evvavan.blacksmith.commands.PricesCommand
import org.evvavan.blacksmith.commands.ReleaseCommand
import org.evvavan.blacksmith.commands.SnapshotCommand
import org.evvavan.blacksmith.commands.StatisticsCommand
import org.evvavan.blacksmith.commands.SuggestionCommand
import org.evvavan.blacksmith.data.Statistics
import org.evvavan.blacksmith.pollers.BuildPoller
import org.evvavan.blacksmith.pollers.MergeRequestPoller
import org.evvavan.blacksmith.pollers.Poller
import org.evvavan.blacksmith.pollers.PricingPoller
import org.evvavan.blacksmith.services.BuildService
import org.evvavan.blacksmith.services.PricingService

val version = getVersion()

class Blacksmith {
    private val log = LogManager.getLogger(Blacksmith::class.java)
    // Empty until start(api) runs, so a message that arrives before then matches nothing and gets
    // no reply.
    private var commands = listOf<Command>()
    var pollers = listOf<Poller>()
        private set

    fun start() {
        loadProperties()
        Statistics.initialize()
        botStartTime = System.currentTimeMillis()

        val api = Javacord.getApi(getStringProperty("discordToken"), true)
        // Blocks until connected, so start(api) gets a connected API.
        api.connectBlocking()
        start(api)
    }

    /**
     * Creates the services, commands and pollers on a connected API and listens for commands.
     */
    fun start(api: DiscordAPI) {
        val buildService = BuildService(api)
        val pricingService = PricingService(api)
        // Commands are searched in this order and the first match wins. A name matches only on its
        // own or followed by a space, so "b!helpme" matches none.
        commands = listOf(
            object : Command("help", "usage", description = "Displays this help message") {
                override fun handleMessage(message: Message, messageContent: String) = handleHelp(message)
            },
            object : Command("about", "attribution", description = "Displays information about this bot") {
                override fun handleMessage(message: Message, messageContent: String) = handleAttribution(message)
            },
            LatestBuildsCommand(),
            StatisticsCommand(),
            SuggestionCommand(),
            MergeRequestCommand(),
            PricesCommand(pricingService),
            ReleaseCommand(buildService),
            SnapshotCommand(buildService)
        )
        api.registerListener(MessageCreateListener { _, message -> handleMessage(message) })

        // The tests reach these by index: 0 handles builds, 1 merge requests and 2 prices.
        pollers = listOf(BuildPoller(buildService), MergeRequestPoller(buildService), PricingPoller(pricingService))
        pollers.forEach { it.start(api) }
        // Stops every poller when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(Thread { pollers.forEach { it.stop() } })
        log.info("Blacksmith $version started")
    }

    fun handleMessage(message: Message) {
        val command = commands.firstOrNull { it.matches(message, message.content) } ?: return
        if (!command.requiredRole(message)) {
            message.reply("${getReplyMention(message)} You don't have permission to use that command.")
            return
        }
        // The exception is logged and not rethrown, so the listener keeps answering later
        // messages.
        try {
            // For "b!mr 3" the command gets "3"; for "b!mr" alone it gets "b!mr".
            command.handleMessage(message, command.messageWithoutPrefix(message.content))
        } catch (e: Exception) {
            log.error("Error handling '${message.content}': $e", e)
        }
    }
}
