package org.evvavan.blacksmith.services

import net.lanrelor.util.executeCommand
import net.lanrelor.util.getPathProperty
import org.apache.logging.log4j.LogManager
import org.evvavan.blacksmith.BlacksmithException
import java.nio.file.Files

private val log = LogManager.getLogger(BuildService::class.java)

fun getCurrentSnapshotVersion(): String {
    val pom = Files.readAllLines(getPathProperty("repositoryDirectory").resolve("pom.xml")).joinToString("\n")
    val versionPrefix = "<version>"
    val versionSuffix = "-SNAPSHOT"
    // Takes the text after the first "<version>" up to the first "-SNAPSHOT", e.g.
    // "<version>1.4-SNAPSHOT" gives "1.4"; assumes that version tag comes first in pom.xml.
    return pom.substring(pom.indexOf(versionPrefix) + versionPrefix.length, pom.indexOf(versionSuffix))
}

private fun getLatestTag(): String {
    log.info("Getting latest tag from origin")
    // Returns the nearest tag reachable from HEAD; a nonzero exit, such as in a repository with no
    // tags, throws.
    val gitLog = executeCommand("git describe --tags --abbrev=0", getPathProperty("repositoryDirectory"))
    if (gitLog.exitCode != 0) {
        throw BlacksmithException("Could not get Git tags:", gitLog)
    } else {
        return gitLog.stdOut
    }
}

fun getNumberOfCommitsSinceLastRelease(): String {
    val path = getPathProperty("repositoryDirectory")
    if (!Files.exists(path)) {
        throw BlacksmithException("Repository directory does not exist ($path)")
    }
    // The tag output is used as is, without trimming, in the rev-list range.
    val lastReleaseTag = getLatestTag()
    // Counts commits reachable from HEAD but not from the tag, returned as text.
    val output = executeCommand("git rev-list $lastReleaseTag..HEAD --count", path)
    if (output.exitCode != 0) {
        throw BlacksmithException("Could not get revision:", output)
    }
    return output.stdOut.trim()
}

fun getCurrentCommitHash(): String {
    val path = getPathProperty("repositoryDirectory")
    if (!Files.exists(path)) {
        throw BlacksmithException("Repository directory does not exist ($path)")
    }
    val output = executeCommand("git rev-parse --short HEAD", path)
    if (output.exitCode != 0) {
        throw BlacksmithException("Could not get hash:", output)
    }
    return output.stdOut.trim()
}

fun getTotalNumberOfCommits(): String {
    val path = getPathProperty("repositoryDirectory")
    if (!Files.exists(path)) {
        throw BlacksmithException("Repository directory does not exist ($path)")
    }
    // Counts every commit reachable from HEAD, not just those since a tag.
    val output = executeCommand("git rev-list HEAD --count", path)
    if (output.exitCode != 0) {
        throw BlacksmithException("Could not get revision:", output)
    }
    return output.stdOut.trim()
}
