/*
 * Each poll requests a snapshot build from BuildService when the artifact directory is empty or
 * when the remote repository has changes that local master lacks. poll ensures the directory
 * exists, then lists it; serverHasUpdates runs git fetch followed by git cherry in the configured
 * repository directory and reports updates when the cherry output is non-empty. Failed git
 * commands throw, so no build is requested on that poll.
 */
package org.evvavan.blacksmith.pollers

import java.nio.file.Files
import kotlin.streams.toList

import net.lanrelor.util.executeCommand
import net.lanrelor.util.getPathProperty

import org.apache.logging.log4j.LogManager
import org.evvavan.blacksmith.BlacksmithException
import org.evvavan.blacksmith.services.BuildService

class BuildPoller(
    private val buildService: BuildService
) : Poller(name = "build", interval = 15, initialDelay = 1) {
    private val log = LogManager.getLogger(BuildPoller::class.java)

    override fun poll() {
        // Created first so that the listing below does not fail on a first run when the directory
        // is missing.
        Files.createDirectories(getPathProperty("buildArtifactDirectory"))
        // The empty check short-circuits, so git is not run when there are no artifacts yet.
        Files.list(getPathProperty("buildArtifactDirectory")).use { artifactFiles ->
            if (artifactFiles.toList().isEmpty() || serverHasUpdates()) {
                log.info("Git updates found; submitting request for new snapshot")
                buildService.buildSnapshot()
            }
        }
    }

    private fun serverHasUpdates(): Boolean {
        val repositoryDirectory = getPathProperty("repositoryDirectory")
        val fetchOutput = executeCommand("git fetch", repositoryDirectory)
        if (fetchOutput.exitCode != 0) {
            // The command output is passed along with the exception so the failed fetch can be
            // inspected.
            throw BlacksmithException("Could not fetch repository updates", fetchOutput)
        }

        val output = executeCommand("git cherry master origin/master", repositoryDirectory)
        // Exit codes 0 and 1 are both accepted here; any other code aborts the poll.
        if (output.exitCode != 0 && output.exitCode != 1) {
            throw RuntimeException("Could not poll repository for updates: " + output.stdErr)
        }

        // Any text on standard output counts as changes, even a single line.
        return if (output.stdOut.isEmpty()) {
            log.info("No changes found; not running build")
            false
        } else {
            log.info("Changes found")
            true
        }
    }
}
