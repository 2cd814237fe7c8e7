/*
 * Shell-command helpers drive a Subversion checkout and a Maven build inside
 * `repositoryDirectory`. `BuildService` calls them in this order: `serverHasUpdates`,
 * `updateRepository`, `getCurrentRevision`, then `buildSnapshot`. Each helper throws when its
 * command exits with an unexpected code, which aborts that scheduled run. `buildSnapshot` leaves
 * exactly one renamed tarball in the artifact directory.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import de.btobastian.javacord.entities.Channel
import java.nio.file.Files
import net.lanrelor.util.executeCommand
import net.lanrelor.util.getPathProperty
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Top-level, so `BuildService` in the same package logs through it too.
 */
val log: Logger = LogManager.getLogger(Blacksmith::class.java)

fun serverHasUpdates(): Boolean {
    val forgeDirectory = getPathProperty("repositoryDirectory")

    // grep exits with 1 when nothing matches, which simply means no updates
    val statusOutput = executeCommand("svn status --show-updates -q | grep '*'", forgeDirectory)
    if (statusOutput.exitCode != 0 && statusOutput.exitCode != 1) {
        throw RuntimeException("Could not poll repository for updates: ${statusOutput.stdErr}")
    }

    // `svn status --show-updates` marks out-of-date entries with `*`, so grep prints nothing when
    // the checkout is current.
    if (statusOutput.stdOut.isEmpty()) {
        log.info("No changes found; not running build.")
        return false
    }

    log.info("Changes found.")
    return true
}

fun updateRepository() {
    log.info("Starting update.")

    val forgeDirectory = getPathProperty("repositoryDirectory")
    // With `&&`, `svn update` runs only if `svn cleanup` succeeds.
    val updateOutput = executeCommand("svn cleanup && svn update", forgeDirectory)
    if (updateOutput.exitCode != 0) {
        throw RuntimeException("Could not update repository: ${updateOutput.stdErr}")
    }

    log.info("Update finished.")
}

fun buildSnapshot(revisionNumber: Int, api: DiscordAPI) {
    log.info("Starting build.")

    printCatchphrase(api)

    val forgeDirectory = getPathProperty("repositoryDirectory")
    val buildOutput = executeCommand("mvn clean install -U -P windows-linux -DskipTests", forgeDirectory)
    if (buildOutput.exitCode != 0) {
        throw RuntimeException("Could not perform maven build: ${buildOutput.stdErr}")
    }

    // `buildTarget` starts as the target directory and is replaced by each `.tar.bz2` file found,
    // so the last one in listing order wins.
    var buildTarget = forgeDirectory.resolve("forge-gui-desktop").resolve("target")
    Files.list(buildTarget).use { it.forEach {
        if (it.fileName.toString().endsWith(".tar.bz2")) {
            buildTarget = it
        }
    } }
    // For example, `forge-gui-desktop-1.2.3-SNAPSHOT.tar.bz2` yields `1.2.3`.
    val forgeVersion = buildTarget.fileName.toString()
            .substringAfter("-desktop-")
            .substringBefore("-SNAPSHOT")

    var buildArtifactDir = getPathProperty("buildArtifactDirectory")
    Files.createDirectories(buildArtifactDir)
    // Clears every entry so that only the new artifact remains; `Files.delete` throws on a
    // non-empty subdirectory.
    Files.list(buildArtifactDir).use { it.forEach { Files.delete(it) } }
    // For example, version `1.2.3` at revision 456 becomes
    // `forge-gui-desktop-1.2.3-SNAPSHOT-r456.tar.bz2`.
    buildArtifactDir = buildArtifactDir.resolve("forge-gui-desktop-$forgeVersion-SNAPSHOT-r$revisionNumber.tar.bz2")
    Files.copy(buildTarget, buildArtifactDir)

    log.info("Build finished.")
}

fun printCatchphrase(api: DiscordAPI) {
    // Posts on about one build in twenty.
    if (Math.random() < 0.05) {
        val forgeGeneralChannel = getForgeGeneralChannel(api)
        forgeGeneralChannel.sendMessage("Firin' up the Forge!")
    }
}

/**
 * Each `single()` throws unless exactly one server is named `forge` and it has exactly one channel
 * named `general`.
 */
fun getForgeGeneralChannel(api: DiscordAPI): Channel = api.servers.filter { it.name == "forge" }.single().channels.filter { it.name == "general" }.single()

fun getCurrentRevision(): Int {
    val forgeDirectory = getPathProperty("repositoryDirectory")
    if (!Files.exists(forgeDirectory)) {
        throw BlacksmithException("Repository directory does not exist ($forgeDirectory)")
    }

    // The backtick substitution makes echo print only the revision number, and echo exits 0 even
    // when that number is empty.
    val revisionOutput = executeCommand("echo `svn info | grep \"Revision\" | awk '{print \$2}'`", forgeDirectory)
    if (revisionOutput.exitCode != 0) {
        throw BlacksmithException("Could not get revision: ${revisionOutput.stdErr}")
    }

    // `toInt` throws `NumberFormatException` when the output is empty or not numeric.
    return revisionOutput.stdOut.replace("Revision: ", "").trim().toInt()
}
