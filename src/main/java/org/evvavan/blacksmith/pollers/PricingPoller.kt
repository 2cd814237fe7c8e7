/*
 * Every 240 minutes (4 hours), starting at once, checks whether the price file named by the
 * priceFile property is missing or older than priceUpdateInterval hours. If so, it asks
 * PricingService for new price data. The price-backups folder beside the price file is made to
 * exist before that call.
 */
package org.evvavan.blacksmith.pollers

import net.lanrelor.util.getIntProperty
import net.lanrelor.util.getPathProperty
import org.apache.logging.log4j.LogManager
import org.evvavan.blacksmith.services.PricingService
import java.nio.file.Files

class PricingPoller(private val pricingService: PricingService) :
        Poller(name = "pricing", interval = 240, initialDelay = 0) {

    private val log = LogManager.getLogger(PricingPoller::class.java)
    /**
     * Milliseconds per hour, 3,600,000.
     */
    private val hoursToMillis = 3600 * 1000L

    override fun poll() {
        val pricingFilePath = getPathProperty("priceFile")
        val pricingBackupFolder = pricingFilePath.parent.resolve("price-backups")
        // The configured interval is in hours, with a minimum of one hour
        val priceUpdateInterval = getIntProperty("priceUpdateInterval").coerceAtLeast(1) * hoursToMillis

        // For example, priceUpdateInterval 6 gives 6 × 3,600,000 = 21,600,000 ms, and a value of 0
        // is raised to 1 hour. A missing file triggers an update without its timestamp being read.
        val needsUpdate = !Files.exists(pricingFilePath) || System.currentTimeMillis() - Files.getLastModifiedTime(pricingFilePath).toMillis() > priceUpdateInterval
        if (needsUpdate) {
            log.info("Price updates found; submitting request for new data")
            Files.createDirectories(pricingBackupFolder)
            pricingService.updatePriceData()
        }
    }

}
