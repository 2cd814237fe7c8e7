@file:JvmName("PricingServiceKt")

package org.evvavan.blacksmith.services

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * A shared logger for this package, named after PricingService.
 */
internal val log: Logger = LogManager.getLogger(PricingService::class.java)
