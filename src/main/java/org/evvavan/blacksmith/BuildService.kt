/*
 * Every 15 minutes, after a one-minute delay, a single scheduled thread checks whether a build is
 * needed. A build is needed when the artifact directory is empty or the repository has updates. It
 * then updates the checkout, reads the revision, builds it, and reports each stage through the
 * Discord game status. The `building` flag stops a run from starting while another is in progress.
 * `stop` must follow `start`, since it waits on the executor that `start` creates.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import kotlin.streams.toList
import net.lanrelor.util.getPathProperty
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BuildService {

    var api: DiscordAPI? = null
    var executor: ScheduledExecutorService? = null
    /**
     * Set at the start of a run and cleared once the run finishes or its exception is logged.
     */
    private val building = AtomicBoolean(false)

    fun start(api: DiscordAPI) {
        this.api = api
        executor = Executors.newSingleThreadScheduledExecutor()
        executor!!.scheduleAtFixedRate({
            if (!building.get()) {
                building.set(true)
                try {
                    log.debug("Running!")

                    val targetFiles = Files.list(getPathProperty("buildArtifactDirectory")).use { it.toList() }
                    // An empty artifact directory, as on a first run, forces a build even when the
                    // repository reports no updates.
                    if (targetFiles.isEmpty() || serverHasUpdates()) {
                        api.setGame("Updating Local Copy")
                        updateRepository()
                        val revisionNumber = getCurrentRevision()

                        api.setGame("Building r" + revisionNumber)
                        buildSnapshot(revisionNumber, api)
                        api.setGame("Latest build: r" + revisionNumber)
                    }
                } catch (e: Exception) {
                    // Catching here keeps the periodic task alive, because `scheduleAtFixedRate`
                    // suppresses all later runs once a run throws.
                    log.error("Error running build: $e", e)
                }
                building.set(false)
            }
        }, 1, 15, TimeUnit.MINUTES)
    }

    fun stop() {
        log.info("Stopping build service")
        // `shutdown` lets an in-progress build finish, and the next line blocks for at most 10
        // minutes waiting for it.
        executor?.shutdown()
        executor?.awaitTermination(10, TimeUnit.MINUTES)
        log.info("Build service terminated")
    }
}
