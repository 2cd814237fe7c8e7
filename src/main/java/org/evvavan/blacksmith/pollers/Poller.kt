/*
 * Runs a subclass's poll job on a schedule. start puts poll on its own single-thread scheduler,
 * running every interval minutes after initialDelay minutes, unless the "<name>PollingEnabled"
 * property is false. The running flag skips a tick while the previous poll is still marked
 * running. Exceptions thrown by poll are logged so that later ticks still run. stop shuts the
 * scheduler down and waits for a poll in progress to end.
 */
package org.evvavan.blacksmith.pollers

import de.btobastian.javacord.DiscordAPI
import net.lanrelor.util.getBooleanProperty
import org.apache.logging.log4j.LogManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * interval and initialDelay are in minutes. name also forms the property key, so "pricing" checks
 * "pricingPollingEnabled".
 */
abstract class Poller(val name: String, val interval: Long, private val initialDelay: Long) {

    private val log = LogManager.getLogger(Poller::class.java)
    var api: DiscordAPI? = null
    var executor: ScheduledExecutorService? = null
    val running = AtomicBoolean(false)

    fun start(api: DiscordAPI) {
        if (!getBooleanProperty(name + "PollingEnabled")) {
            log.info(name.capitalize() + " polling is disabled")
            return
        }
        this.api = api
        executor = Executors.newSingleThreadScheduledExecutor()
        // Exceptions are caught inside the task because a ScheduledExecutorService cancels all
        // later runs of a fixed-rate task once one run throws.
        executor!!.scheduleAtFixedRate(Runnable {
            if (!running.get()) {
                running.set(true)
                try {
                    log.debug("Running $name poller")
                    poll()
                } catch (e: Exception) {
                    log.error("Error running $name poller: $e", e)
                }
                // The flag is reset after the catch so that a failed poll does not block later
                // ones.
                running.set(false)
            } else {
                log.info("Poller $name is already running and won't be started again")
            }
        }, initialDelay, interval, TimeUnit.MINUTES)
    }

    abstract fun poll()

    /**
     * Lets the current poll finish, waiting up to 10 minutes. If start returned early because
     * polling was disabled, executor is null and nothing is shut down.
     */
    fun stop() {
        log.info("Stopping $name polling")
        executor?.shutdown()
        executor?.awaitTermination(10, TimeUnit.MINUTES)
        log.info("${name.capitalize()} polling terminated")
    }

}
