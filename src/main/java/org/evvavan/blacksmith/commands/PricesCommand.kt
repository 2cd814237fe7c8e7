package org.evvavan.blacksmith.commands

import de.btobastian.javacord.entities.message.Message
import org.evvavan.blacksmith.Permissions
import org.evvavan.blacksmith.services.PricingService

/**
 * Generates an updated price file.
 *
 * Only members with the dev-core role may run this command.
 */
class PricesCommand(private val pricingService: PricingService) : Command(arrayOf("prices"), description = "Generates a new price file on command", requiredRole = Permissions.role("dev-core")) {
    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        pricingService.updatePriceData()
        // The reply says generation has only started. It is sent after updatePriceData returns.
        message.reply("${getReplyMention(message)} I have started generating a new price file. Please allow up to several hours for it to complete.")
    }
}
