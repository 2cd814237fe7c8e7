package org.evvavan.blacksmith.services

import de.btobastian.javacord.DiscordAPI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs each service's work in order on its own background thread; a failure is logged and the
 * next piece of work goes on.
 */
abstract class Service(val api: DiscordAPI) {
    /**
     * One thread per service, so its work runs one piece at a time, in submit order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun submitWork(work: () -> Unit) {
        executor.submit {
            try {
                work()
            } catch (e: Exception) {
                log.error("Error running ${javaClass.simpleName} work: $e", e)
            }
        }
    }
}
