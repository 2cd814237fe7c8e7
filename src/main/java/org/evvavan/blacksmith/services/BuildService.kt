/*
 * Automates a project's build and release cycle from a Discord bot. It pulls and builds the local
 * git checkout with maven, test-builds contributor branches, generates card statistics through a
 * Python script, and runs a full maven release that posts notes to a forum and to Discord.
 * Top-level getters read pom.xml and query git in the configured repositoryDirectory. Each public
 * method of BuildService wraps its steps in submitWork and, in a finally block, resets the bot's
 * game status to the snapshot version plus the commit count. The steps share files in
 * workingDirectory and in the repository, so the order of steps inside doRelease matters. Failed
 * commands mostly upload a scrubbed log to a Discord channel and throw BlacksmithException.
 */
package org.evvavan.blacksmith.services

import de.btobastian.javacord.DiscordAPI
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import net.lanrelor.util.ProcessOutput
import net.lanrelor.util.executeCommand
import net.lanrelor.util.get
import net.lanrelor.util.getPathProperty
import net.lanrelor.util.getRaw
import net.lanrelor.util.getStringProperty
import net.lanrelor.util.post
import org.evvavan.blacksmith.BlacksmithException
import org.evvavan.blacksmith.appendToFile
import org.evvavan.blacksmith.data.Statistics
import org.evvavan.blacksmith.getForgeServerChannel
import org.evvavan.blacksmith.getRoleMention
import org.jsoup.Jsoup

/**
 * Reads the text from the end of the first "<version>" tag in pom.xml up to the first "-SNAPSHOT".
 * If the first version tag is "<version>1.2.3-SNAPSHOT</version>", the result is "1.2.3". The
 * first "-SNAPSHOT" must come after that tag, or substring throws.
 */
val currentSnapshotVersion: String get() {
    val pom = Files.readAllLines(getPathProperty("repositoryDirectory").resolve("pom.xml")).joinToString("\n")
    val versionPrefix = "<version>"
    val versionSuffix = "-SNAPSHOT"
    return pom.substring(pom.indexOf(versionPrefix) + versionPrefix.length, pom.indexOf(versionSuffix))
}

/**
 * Returns the nearest tag reachable from the checked-out HEAD, as printed by git describe. Throws
 * with the command output when git exits non-zero.
 */
private val latestTag: String get() {
    log.info("Getting latest tag from origin")
    val gitLog = executeCommand("git describe --tags --abbrev=0", getPathProperty("repositoryDirectory"))
    if (gitLog.exitCode != 0) {
        throw BlacksmithException("Could not get Git tags:", gitLog)
    } else {
        return gitLog.stdOut
    }
}

/**
 * Counts commits reachable from HEAD but not from the latest tag, so 15 commits after the last
 * release gives "15". Together with currentSnapshotVersion this forms status text such as
 * "1.2.3r15".
 */
val numberOfCommitsSinceLastRelease: String get() {
    val path = getPathProperty("repositoryDirectory")
    if (!Files.exists(path)) {
        throw BlacksmithException("Repository directory does not exist ($path)")
    }
    val lastReleaseTag = latestTag
    val output = executeCommand("git rev-list $lastReleaseTag..HEAD --count", path)
    if (output.exitCode != 0) {
        throw BlacksmithException("Could not get revision:", output)
    }
    return output.stdOut.trim()
}

/**
 * Abbreviated hash of HEAD, used in the snapshot artifact's file name.
 */
val currentCommitHash: String get() {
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

/**
 * Counts every commit reachable from HEAD, not tied to any tag.
 */
val totalNumberOfCommits: String get() {
    val path = getPathProperty("repositoryDirectory")
    if (!Files.exists(path)) {
        throw BlacksmithException("Repository directory does not exist ($path)")
    }
    val output = executeCommand("git rev-list HEAD --count", path)
    if (output.exitCode != 0) {
        throw BlacksmithException("Could not get revision:", output)
    }
    return output.stdOut.trim()
}


class BuildService(
    api: DiscordAPI
) : Service(api) {

    /**
     * Pause in milliseconds taken before some status changes and after a branch build.
     */
    private val delay = 2000L
    /**
     * Statistics zip written by calculateCardStatistics. doRelease deletes it first,
     * runCardScripts hands it to its callback, and postReleaseFiles uploads and then deletes it.
     */
    private val cardStatsZip: Path = getPathProperty("workingDirectory").resolve("EditionTrackingResults.zip")
    /**
     * Holds the current release's new-card list on one line. doRelease writes it, and the readme
     * and forum post generators read its first line.
     */
    private val newCardsFile: Path = getPathProperty("workingDirectory").resolve("NewCards.txt")

    /**
     * Outcome passed to buildBranch's callback, chosen only from maven's exit code.
     */
    enum class BuildStatus {
        SUCCESS, FAILURE
    }

    /**
     * Pulls master, builds it, replaces the published snapshot artifact and runs the nginx update
     * script. It then appends "timestamp<TAB>duration" to the builds statistics file. A non-zero
     * maven exit posts the log to the dev channel and throws, so the artifact and links are left
     * unchanged.
     */
    fun buildSnapshot() {
        log.info("Submitting snapshot build request")
        submitWork {
            try {
                val start = System.currentTimeMillis()

                Thread.sleep(delay)
                api.setGame("Updating local copy")
                updateRepository()

                // Read after the pull, so the status text describes the freshly pulled code.
                val currentRevision = numberOfCommitsSinceLastRelease

                Thread.sleep(delay)
                api.setGame("Building $currentSnapshotVersion" + "r$currentRevision")
                val buildOutput = build()
                if (buildOutput.exitCode != 0) {
                    sendErrorLogsToDiscord(buildOutput, "Snapshot build failed", "forgeServerDevChannelName")
                    throw BlacksmithException("Could not perform maven snapshot build:", buildOutput)
                }

                copyBuildArtifacts(numberOfCommitsSinceLastRelease)
                updateLatestSnapshotReleaseURLs()

                val timeToBuild = System.currentTimeMillis() - start
                val buildStatisticsOutput = "${System.currentTimeMillis()}\t$timeToBuild"
                appendToFile(Statistics.buildsFile, buildStatisticsOutput)
            } finally {
                // Recomputes the version and commit count through git in the finally block, so the
                // status is reset whether the build succeeded or threw.
                api.setGame("$currentSnapshotVersion" + "r$numberOfCommitsSinceLastRelease")
            }
        }
    }

    /**
     * Builds a contributor's branch in the shared repository. It fetches the branch into a
     * temporary local branch, builds it, returns to master and deletes the temporary branch. It
     * then saves a scrubbed log under buildLogDirectory and calls callback with the status and the
     * log path. Finally it appends timestamp, branchID, duration and success, separated by tabs,
     * to the branches statistics file.
     */
    fun buildBranch(
        branchRepositoryURL: String,
        branchName: String,
        author: String,
        branchID: String,
        callback: (BuildStatus, Path) -> Unit
    ) {
        log.info("Submitting branch build request")
        submitWork {
            try {
                var buildSucceeded = false
                val start = System.currentTimeMillis()
                // Keeps only ASCII letters and digits, so "a.b-1" becomes "ab1". The result is
                // used in the branch name, the status text and the log file name.
                val sanitizedAuthor = author.replace(Regex("[^a-zA-Z0-9]"), "")
                Thread.sleep(delay)
                api.setGame("Testing $sanitizedAuthor:$branchName")
                // For example, branch "feat" by author "ab1" is fetched as local branch
                // "feat-ab1-build".
                val localBranchName = "$branchName-$sanitizedAuthor-build"
                fetchBranch(branchRepositoryURL, branchName, localBranchName)
                checkOutBranch(localBranchName)
                val buildOutput = build()
                // Master is restored and the temporary branch deleted before the exit code is
                // checked, so a failed build still leaves the repository on master.
                checkOutBranch("master")
                deleteBranch(localBranchName)

                val buildLog = sanitizeLogs(buildOutput)
                val currentTime = System.currentTimeMillis()
                Files.createDirectories(getPathProperty("buildLogDirectory"))
                val buildLogPath =
                    getPathProperty("buildLogDirectory").resolve("maven-output-$branchID-$sanitizedAuthor-$branchName-$currentTime.txt")
                Files.write(buildLogPath, buildLog.toByteArray())

                when (buildOutput.exitCode) {
                    0 -> {
                        buildSucceeded = true
                        callback(BuildStatus.SUCCESS, buildLogPath)
                    }
                    else -> {
                        callback(BuildStatus.FAILURE, buildLogPath)
                    }
                }

                val timeToBuild = System.currentTimeMillis() - start
                appendToFile(Statistics.branchesFile, "${System.currentTimeMillis()}\t$branchID\t$timeToBuild\t$buildSucceeded")

                Thread.sleep(delay)
            } finally {
                api.setGame("$currentSnapshotVersion" + "r$numberOfCommitsSinceLastRelease")
            }
        }
    }

    /**
     * Regenerates the card statistics zip and hands its path to callback, then appends
     * "timestamp<TAB>duration" to the card scripts statistics file. The callback runs only if the
     * Python script succeeds, because calculateCardStatistics throws otherwise.
     */
    fun runCardScripts(callback: (Path) -> Unit) {
        log.info("Submitting card scripts request")
        submitWork {
            try {
                val start = System.currentTimeMillis()
                calculateCardStatistics()

                val timeToGenerateCardScripts = System.currentTimeMillis() - start
                val cardScriptsOutput = "${System.currentTimeMillis()}\t$timeToGenerateCardScripts"
                appendToFile(Statistics.cardScriptsFile, cardScriptsOutput)

                callback(cardStatsZip)
            } finally {
                api.setGame("$currentSnapshotVersion" + "r$numberOfCommitsSinceLastRelease")
            }
        }
    }

    /**
     * Performs a full release, and the order of its steps matters. Stale statistics and new-card
     * files are removed first. The statistics and NewCards.txt must exist before the combined
     * README is written and committed. The version is read before the maven release goals change
     * pom.xml. Release files and the forum topic are generated from README and CHANGES before
     * those files are reset for the next cycle. It ends by running the nginx script, logging
     * statistics and calling buildSnapshot.
     */
    fun doRelease() {
        log.info("Submitting release request")
        submitWork {
            try {
                Files.deleteIfExists(cardStatsZip)
                Files.deleteIfExists(newCardsFile)

                val start = System.currentTimeMillis()

                api.setGame("Updating local copy")
                updateRepository()

                api.setGame("Performing release")

                calculateCardStatistics()
                // The trailing newline gives the file one line even when no cards are new. Readers
                // calling first() on its lines then get "" rather than an exception.
                Files.write(newCardsFile, (getNewCardsSinceLastRelease() + "\n").toByteArray())
                updateReadmeWithCombinedFiles()
                commitFilesToGit("Update README.txt for release")
                // Captured before release(), because release:prepare rewrites pom.xml to the next
                // development version.
                val version = currentSnapshotVersion
                release()
                postReleaseFiles(version)
                postReleaseTopic(version)
                updateReadmeForNextRelease()
                updateChangesForNextRelease()
                commitFilesToGit("Clear out release files in preparation for next release")

                val channel = getForgeServerChannel(getStringProperty("forgeServerReleaseChannelName"), api)
                val roleMention = getRoleMention(channel, getStringProperty("forgeServerDevRole"))
                channel?.sendMessage("$roleMention A new release is ready here: https://releases.builds.example/forge/forge-gui-desktop/$version/forge-gui-desktop-$version.tar.bz2")

                updateLatestSnapshotReleaseURLs()

                val timeToRelease = System.currentTimeMillis() - start
                val releaseStatisticsOutput = "${System.currentTimeMillis()}\t$timeToRelease"
                appendToFile(Statistics.releasesFile, releaseStatisticsOutput)

                // Submits a snapshot build through buildSnapshot once the release steps have
                // finished.
                buildSnapshot()
            } finally {
                api.setGame("$currentSnapshotVersion" + "r$numberOfCommitsSinceLastRelease")
            }
        }
    }

    /**
     * Downloads the zip at the URL in the mtgJsonAllCardsUrl property and extracts its
     * AllCards.json into forge-gui/tools. It then runs EditionTracking.py there and zips selected
     * files from its EditionTrackingResults output into cardStatsZip. A failing script uploads its
     * log to the release channel and throws.
     */
    private fun calculateCardStatistics() {
        log.info("Running Python card statistics script")
        val path = getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("tools")
        // Browser-style headers sent with the download request.
        val headers = mapOf(
            "Referer" to "https://mtgjson.com/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:69.0) Gecko/20100101 Firefox/69.0"
        )
        val data = getRaw(getStringProperty("mtgJsonAllCardsUrl"), additionalHeaders = headers).body
        Files.deleteIfExists(path.resolve("AllCards.json"))
        // Skips entries until it reaches one named AllCards.json. The downloaded archive must
        // contain such an entry for this loop to end normally.
        ZipInputStream(ByteArrayInputStream(data)).use {
            var entry: ZipEntry
            while (it.nextEntry.also { newEntry ->
                    entry = newEntry
                }.name != "AllCards.json");
            // The buffer is sized from the entry's declared size. The loop keeps reading because a
            // single read may return fewer bytes than requested.
            val byteArray = ByteArray(entry.size.toInt())
            var i = 0
            while (i < byteArray.size) {
                i += it.read(byteArray, i, byteArray.size - i)
            }
            Files.write(path.resolve("AllCards.json"), byteArray)
        }

        val output = executeCommand("python EditionTracking.py", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Card statistics Python script failed", "forgeServerReleaseChannelName")
            throw RuntimeException("Could not update card statistics: ${output.stdOut} ${output.stdErr}")
        }

        // These names are passed to StatFileFilter when walking the results folder.
        val releaseTopicStatFiles = listOf(
            "DistinctStats.txt",
            "CompleteStats.txt",
            "FormatStandard.txt",
            "FormatModern.txt"
        )

        // Each file that passes the filter becomes a zip entry named by its bare file name,
        // written through ZipEntryWriter. use closes the zip and its file stream.
        ZipOutputStream(Files.newOutputStream(cardStatsZip)).use { stream ->
            Files.walk(path.resolve("EditionTrackingResults"))
                .filter(StatFileFilter(releaseTopicStatFiles))
                .forEach(ZipEntryWriter(stream))
        }
    }

    /**
     * Pulls origin master into the local checkout. On failure it uploads the git output to the dev
     * channel and throws, which stops the calling build or release.
     */
    private fun updateRepository() {
        log.info("Starting update")

        val path = getPathProperty("repositoryDirectory")
        val output = executeCommand("git pull origin master", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Git checkout failed", "forgeServerDevChannelName")
            throw BlacksmithException("Could not update repository:", output)
        }

        log.info("Update finished")
    }

    /**
     * Validates all three arguments, then fetches remoteBranchName from the given URL straight
     * into a new local branch, using a "remote:local" refspec.
     */
    private fun fetchBranch(branchRepositoryURL: String, remoteBranchName: String, localBranchName: String) {
        requireGitArgument(branchRepositoryURL, "repository URL")
        requireGitArgument(remoteBranchName, "branch name")
        requireGitArgument(localBranchName, "branch name")
        val repositoryPath = getPathProperty("repositoryDirectory")
        val output = executeCommand("git fetch $branchRepositoryURL $remoteBranchName:$localBranchName", repositoryPath)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Git fetch of branch '$remoteBranchName' from '$branchRepositoryURL' failed", "forgeServerDevChannelName")
            throw BlacksmithException("Could not fetch branch '$remoteBranchName' from '$branchRepositoryURL':", output)
        }
    }

    private fun checkOutBranch(branchName: String) {
        requireGitArgument(branchName, "branch name")
        val repositoryPath = getPathProperty("repositoryDirectory")
        val output = executeCommand("git checkout $branchName", repositoryPath)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Could not check out branch '$branchName' in local repository", "forgeServerDevChannelName")
            throw BlacksmithException("Could not check out branch '$branchName':", output)
        }
    }

    private fun deleteBranch(branchName: String) {
        requireGitArgument(branchName, "branch name")
        val repositoryPath = getPathProperty("repositoryDirectory")
        val output = executeCommand("git branch -D $branchName", repositoryPath)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Could not delete branch '$branchName' from local repository", "forgeServerDevChannelName")
            throw BlacksmithException("Could not delete branch '$branchName' from repository:", output)
        }
    }

    /**
     * Rejects empty values and values containing any whitespace. It also rejects values starting
     * with "-", which git would read as an option rather than a name or URL. For example, "-b" and
     * "my branch" are both rejected.
     */
    private fun requireGitArgument(value: String, description: String) {
        if (value.isEmpty() || value.startsWith("-") || value.any { it.isWhitespace() }) {
            throw BlacksmithException("Invalid $description: '$value'")
        }
    }

    /**
     * Runs a clean maven install with tests skipped and returns the output without checking it, so
     * callers decide what a non-zero exit means.
     */
    private fun build(): ProcessOutput {
        log.info("Starting build")
        printCatchphrase(api)
        val path = getPathProperty("repositoryDirectory")
        val output = executeCommand("mvn clean install -U -B -P windows-linux -DskipTests", path)
        log.info("Build finished (${output.exitCode})")
        return output
    }

    /**
     * Finds the .tar.bz2 archive in forge-gui-desktop/target, empties buildArtifactDirectory and
     * copies the archive there. The copy's name adds the revision and short hash. For example,
     * "x-desktop-1.2.3-SNAPSHOT.tar.bz2" with revision "15" and hash "abc1234" gives a name ending
     * in "-1.2.3-SNAPSHOT-r15-abc1234.tar.bz2".
     */
    private fun copyBuildArtifacts(revisionNumber: String) {
        val repositoryPath = getPathProperty("repositoryDirectory")
        var outputPath = repositoryPath.resolve("forge-gui-desktop").resolve("target")

        // Pick the packaged archive out of the build's target directory
        val archivePath = AtomicReference<Path?>(outputPath)
        // ArchiveFinder overwrites the reference for every matching file, so the last listed
        // archive wins. If none matches, the reference still holds the target directory.
        Files.list(outputPath).use { it.forEach(ArchiveFinder(archivePath)) }
        outputPath = archivePath.get()!!

        val forgeVersion = outputPath.fileName
            .toString()
            .substringAfter("-desktop-")
            .substringBefore("-SNAPSHOT")
        val buildArtifactPath = getPathProperty("buildArtifactDirectory")
        Files.createDirectories(buildArtifactPath)

        // Every existing entry is deleted so that only the new snapshot remains. FileDeleter
        // throws on a non-empty subdirectory.
        Files.list(buildArtifactPath).use { it.forEach(FileDeleter) }

        val commitHash = currentCommitHash

        val artifactPath =
            buildArtifactPath.resolve("forge-$forgeVersion-SNAPSHOT-r$revisionNumber-$commitHash.tar.bz2")
        Files.copy(outputPath, artifactPath)
    }

    /**
     * Runs the script named by the nginxUpdateScript property in workingDirectory and throws on a
     * non-zero exit. No log is posted to Discord here.
     */
    private fun updateLatestSnapshotReleaseURLs() {
        log.info("Starting nginx configuration update")

        val path = getPathProperty("workingDirectory")
        val output = executeCommand(getStringProperty("nginxUpdateScript"), path)
        if (output.exitCode != 0) {
            throw BlacksmithException("Could not update nginx configuration:", output)
        }

        log.info("Nginx configuration update complete")
    }

    /**
     * Runs release:clean, release:prepare and release:perform in one batch-mode maven call.
     * -Darguments passes -DskipTests on to the build that the release plugin forks. Failure
     * uploads the log to the release channel and throws.
     */
    private fun release() {
        log.info("Starting release")

        val path = getPathProperty("repositoryDirectory")
        val output =
            executeCommand("mvn -U -B -P windows-linux -DskipTests -Darguments=\"-DskipTests\" release:clean release:prepare release:perform", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Release failed", "forgeServerReleaseChannelName")
            throw BlacksmithException("Could not perform maven build:", output)
        }

        log.info("Release complete")
    }

    /**
     * Stages every change with git add -A, commits with message and pushes to origin master. Each
     * step posts its output and throws on failure, so a failed commit never reaches the push. git
     * commit exits non-zero when there is nothing to commit.
     */
    private fun commitFilesToGit(message: String) {
        log.info("Attempting to commit all changes with message '$message'")

        val path = getPathProperty("repositoryDirectory")
        var output = executeCommand("git add -A", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Git changelist update failed", "forgeServerReleaseChannelName")
            throw BlacksmithException("Could not update Git changelist:", output)
        }

        output = executeCommand("git commit -m \"$message\"", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Git commit failed", "forgeServerReleaseChannelName")
            throw BlacksmithException("Could not perform Git commit:", output)
        }

        output = executeCommand("git push origin master", path)
        if (output.exitCode != 0) {
            sendErrorLogsToDiscord(output, "Git push failed", "forgeServerReleaseChannelName")
            throw BlacksmithException("Could not perform Git push:", output)
        }
    }

    /**
     * Builds README.txt from the CHANGES, ISSUES, INSTALLATION and CONTRIBUTORS files in
     * release-files. It adds a header with today's date (MM/dd/yyyy) and the pom version, plus the
     * total card count and the new-card list. The file is opened with TRUNCATE_EXISTING but not
     * CREATE, so README.txt must already exist.
     */
    private fun updateReadmeWithCombinedFiles() {
        log.info("Generating readme file")
        val repositoryPath = getPathProperty("repositoryDirectory")
        val releaseFilesPath = repositoryPath.resolve("forge-gui").resolve("release-files")
        val changesFile = Files.readAllLines(releaseFilesPath.resolve("CHANGES.txt")).joinToString(separator = "\n")
        val contributorsFile = Files.readAllLines(releaseFilesPath.resolve("CONTRIBUTORS.txt")).joinToString(separator = "\n")
        val installationFile = Files.readAllLines(releaseFilesPath.resolve("INSTALLATION.txt")).joinToString(separator = "\n")
        val knownIssuesFile = Files.readAllLines(releaseFilesPath.resolve("ISSUES.txt")).joinToString(separator = "\n")
        val pom = Files.readAllLines(repositoryPath.resolve("pom.xml")).joinToString(separator = "\n")

        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))

        val versionStart: Int = pom.indexOf("<version>") + "<version>".length
        val versionEnd: Int = pom.indexOf("-SNAPSHOT")
        val version = pom.substring(versionStart, versionEnd)

        val cardStatsOutputPath =
            getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("tools").resolve("EditionTrackingResults")
        val cardStatsFile = Files.readAllLines(cardStatsOutputPath.resolve("DistinctStats.txt"))
        // Takes the first space-separated word of the second line of DistinctStats.txt, so "12345
        // cards ..." gives "12345". The file needs at least two lines.
        val totalCards = cardStatsFile[1].split(" ")[0]
        val cardStats = "$totalCards cards in total."

        val newCards = Files.readAllLines(newCardsFile).first()
        // The New Cards section is left out entirely when the list is blank.
        val newCardsSection = if (newCards.isNotBlank()) {
            "- New Cards -\n$newCards\n\n"
        } else {
            ""
        }

        val output = "Forge: $date ver $version\n\n" +
                "$cardStats\n\n\n" +
                "--------------\n" +
                "Release Notes:\n" +
                "--------------\n\n" +
                newCardsSection +
                "$changesFile\n\n" +
                "-------------\n" +
                "Known Issues:\n" +
                "-------------\n\n" +
                "$knownIssuesFile\n\n" +
                "-------------\n" +
                "Installation:\n" +
                "-------------\n\n" +
                "$installationFile\n\n" +
                "--------------------\n" +
                "Active Contributors:\n" +
                "--------------------\n\n" +
                "$contributorsFile\n\n" +
                "(Quest icons used created by Arvel Dunmore, from his Legendora set http://iconartist.example)\n" +
                "(Thanks to the XMage team for permission to use their targeting arrows.)\n" +
                "(Thanks to http://www.freesound.org/browse/ for providing some sound files.)"
        val readmePath = repositoryPath.resolve("forge-gui").resolve("README.txt")
        Files.write(
            readmePath,
            output.toByteArray(),
            StandardOpenOption.TRUNCATE_EXISTING
        )
    }

    /**
     * Overwrites README.txt with a fixed notice for the next cycle. The file must already exist.
     */
    private fun updateReadmeForNextRelease() {
        log.info("Updating README.txt for next release")
        val output =
            "This file is automatically updated by our release bot on Discord, Blacksmith. " +
                    "It is created from the files present in the 'release-files' directory. " +
                    "Please do not hand-edit this file if using the bot to perform a release, " +
                    "as your changes will be overwritten."
        val path = getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("README.txt")
        Files.write(path, output.toByteArray(), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Resets CHANGES.txt to a single default section whose "- Bug fixes -" header is in the "-
     * Title -" form that generateForumPost parses.
     */
    private fun updateChangesForNextRelease() {
        log.info("Updating CHANGES.txt for next release")
        val output =
            "- Bug fixes -\n" +
                    "As always, this release of Forge features an assortment of bug fixes and improvements based on user feedback during the previous release run.\n"
        val path = getPathProperty("repositoryDirectory")
            .resolve("forge-gui").resolve("release-files").resolve("CHANGES.txt")
        Files.write(path, output.toByteArray(), StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Lists card files at the current checkout, checks out the latest tag and lists them again. It
     * keeps only paths absent at the tag, which are the cards added since the last release. It
     * returns to master before reading names, because the new files exist only there. The names
     * are read by CardNameReader and joined with "; ".
     */
    private fun getNewCardsSinceLastRelease(): String {
        log.info("Getting newly implemented cards since last release")
        val cardsFolder = getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("res").resolve("cardsfolder")
        val cardsInThisRelease = listCardsInCardsFolder(cardsFolder)

        val lastReleaseTag = latestTag

        log.info("Checking out previous card folder")
        var checkoutResult = executeCommand("git checkout $lastReleaseTag", getPathProperty("repositoryDirectory"))
        if (checkoutResult.exitCode != 0) {
            throw BlacksmithException("Could not check out last release's cardsfolder:", checkoutResult)
        }

        val cardsFromLastRelease = listCardsInCardsFolder(cardsFolder)
        // removeAll compares relative paths such as "a/card.txt", so a renamed or moved file
        // counts as new.
        cardsInThisRelease.removeAll(cardsFromLastRelease)

        log.info("Resetting to current master")
        checkoutResult = executeCommand("git checkout master", getPathProperty("repositoryDirectory"))
        if (checkoutResult.exitCode != 0) {
            throw BlacksmithException("Could not revert to master checkout of cards folder:", checkoutResult)
        }

        return cardsInThisRelease.joinToString(separator = "; ", transform = CardNameReader(cardsFolder))
    }

    /**
     * Returns "subfolder/file" paths relative to folder, for every entry that CardFolderFilter
     * lets through.
     */
    private fun listCardsInCardsFolder(folder: Path): MutableList<Path> {
        log.info("Listing cards in folder $folder")
        val cards = mutableListOf<Path>()
        Files.list(folder).use {
            it.filter(CardFolderFilter).forEach(CardFileCollector(cards))
        }
        return cards
    }

    /**
     * Uploads the statistics zip (if present, deleting it afterwards) and a generated forum post
     * file to the release channel. get() blocks on the upload, so each file is deleted only after
     * it has been sent. If the channel is not found, the sends are skipped but the files are still
     * deleted.
     */
    private fun postReleaseFiles(version: String) {
        log.info("Sending release files")

        val channel = getForgeServerChannel(getStringProperty("forgeServerReleaseChannelName"), api)
        val roleMention = getRoleMention(channel, getStringProperty("forgeServerDevRole"))

        if (Files.exists(cardStatsZip)) {
            channel?.sendFile(cardStatsZip.toFile(), "$roleMention Card statistics and forum post source for this release:")?.get()
            Files.delete(cardStatsZip)
        }

        val temporaryForumPostFile = getPathProperty("workingDirectory").resolve("ForumPost.txt")
        Files.write(
            temporaryForumPostFile,
            generateForumPost(version).toByteArray(),
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.CREATE
        )
        channel?.sendFile(temporaryForumPostFile.toFile())?.get()
        Files.delete(temporaryForumPostFile)
    }

    /**
     * Logs into the forum at the forumUrl property and opens a new topic with the forum post. It
     * replies to that topic with the card statistics spoilers, then announces the topic link in
     * the release and announcement channels.
     */
    private fun postReleaseTopic(version: String) {
        val rootURL = getStringProperty("forumUrl")
        val cookies = login(rootURL)
        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        val subject = "Forge Release $date ver $version"
        val message = generateForumPost(version)
        // The returned location, such as "f=1&t=2", identifies the new topic. The null subject
        // makes the second call a reply to it.
        val forumPostLocation = postToForums(rootURL, "f=26", subject, message, cookies)
        postToForums(rootURL, forumPostLocation, null, generateCardStatsPost(), cookies)
        val channel = getForgeServerChannel(getStringProperty("forgeServerReleaseChannelName"), api)
        val roleMention = getRoleMention(channel, getStringProperty("forgeServerDevRole"))
        channel?.sendMessage("$roleMention The release topic has been posted here: $rootURL/viewtopic.php?$forumPostLocation")
        val announcementChannel = getForgeServerChannel(getStringProperty("forgeServerAnnouncementChannelName"), api)
        announcementChannel?.sendMessage("A new release is now available here! $rootURL/viewtopic.php?$forumPostLocation")
    }

    private fun alertFailedForumPost() {
        val channel = getForgeServerChannel(getStringProperty("forgeServerReleaseChannelName"), api)
        val roleMention = getRoleMention(channel, getStringProperty("forgeServerDevRole"))
        channel?.sendMessage("$roleMention I could not post the release topic to the forums.")
    }

    /**
     * Posts the configured credentials to the forum login form after a 5-second pause and returns
     * the session cookies. A non-200 response alerts the release channel and throws.
     */
    private fun login(rootURL: String): String {
        val loginURL = "$rootURL/ucp.php?mode=login"
        Thread.sleep(5000)
        val loginResponse = post(loginURL, listOf(
            "username" to getStringProperty("slightlyMagicUsername"),
            "password" to getStringProperty("slightlyMagicPassword"),
            "login" to "Login"
        ))

        if (loginResponse.code != 200) {
            alertFailedForumPost()
            throw BlacksmithException("Could not log into slightlymagic (error code: ${loginResponse.code}) --\n${loginResponse.body}")
        }

        return loginResponse.cookies!!
    }

    /**
     * Posts a new topic when subject is given, or a reply when it is null, to location. It first
     * GETs the posting form and copies its hidden fields (topic_cur_post_id, lastclick,
     * creation_time, form_token) into the submission, so the submission carries the values that
     * form issued. It pauses 15 and then 20 seconds before the two requests. Any non-200 response
     * alerts the release channel and throws.
     */
    private fun postToForums(rootURL: String, location: String, subject: String?, message: String, cookies: String): String {
        val postURL = if (subject != null) {
            "$rootURL/posting.php?mode=post&$location"
        } else {
            "$rootURL/posting.php?mode=reply&$location"
        }

        Thread.sleep(15000)
        val postFormResponse = get(postURL, cookies)

        if (postFormResponse.code != 200) {
            alertFailedForumPost()
            throw BlacksmithException("Could not get slightlymagic post form (error code: ${postFormResponse.code}) --\n${postFormResponse.body}")
        }

        val postingFormDocument = Jsoup.parse(postFormResponse.body)
        // Jsoup's attr returns "" when nothing matches, so a missing field is sent empty rather
        // than failing here.
        val topicCurrentPostId = postingFormDocument.select("input[name='topic_cur_post_id']").attr("value")
        val lastClick = postingFormDocument.select("input[name='lastclick']").attr("value")
        val creationTime = postingFormDocument.select("input[name='creation_time']").attr("value")
        val formToken = postingFormDocument.select("input[name='form_token']").attr("value")

        val requestData = ArrayList<Pair<String, String>>()
        if (subject != null) {
            requestData.add("subject" to subject)
        }
        requestData.add("message" to message)
        requestData.add("topic_cur_post_id" to topicCurrentPostId)
        requestData.add("lastclick" to lastClick)
        requestData.add("creation_time" to creationTime)
        requestData.add("form_token" to formToken)
        requestData.add("attach_sig" to "yes")
        requestData.add("post" to "SUBMIT")

        Thread.sleep(20000)
        val postResponse = post(postURL, requestData, cookies)

        if (postResponse.code != 200) {
            alertFailedForumPost()
            throw BlacksmithException("Could not post slightlymagic release topic (error code: ${postResponse.code}) --\n${postResponse.body}")
        }

        // Reads the topic link from the confirmation page and keeps it from "f=" onward, so
        // "./viewtopic.php?f=1&t=2" gives "f=1&t=2". Returns "" when the link is absent.
        val forumPostLocation = Jsoup.parse(postResponse.body).select("#message > div:nth-child(1) > p:nth-child(3) > a:nth-child(3)").attr("href")
        return if (forumPostLocation.isNotBlank()) {
            forumPostLocation.substring(forumPostLocation.indexOf("f="))
        } else {
            ""
        }
    }

    /**
     * Builds the BBCode forum post from README's first two lines and from the ANNOUNCEMENTS,
     * NewCards.txt, CHANGES, ISSUES, INSTALLATION and CONTRIBUTORS files. It must run while
     * README.txt and CHANGES.txt still hold this release's content.
     */
    private fun generateForumPost(version: String): String {
        log.info("Generating forum post")
        val repositoryPath = getPathProperty("repositoryDirectory")
        val releaseFilesPath = repositoryPath.resolve("forge-gui").resolve("release-files")
        val readmePath = repositoryPath.resolve("forge-gui").resolve("README.txt")

        val announcementsPath = releaseFilesPath.resolve("ANNOUNCEMENTS.txt")
        val releaseNotesPath = releaseFilesPath.resolve("CHANGES.txt")
        val knownIssuesPath = releaseFilesPath.resolve("ISSUES.txt")
        val installationPath = releaseFilesPath.resolve("INSTALLATION.txt")
        val contributorsPath = releaseFilesPath.resolve("CONTRIBUTORS.txt")

        val readmeLines = Files.readAllLines(readmePath)
        // Blank lines and lines starting with "#" are dropped. Each remaining line becomes its own
        // sized paragraph.
        val announcementsLines = Files.readAllLines(announcementsPath).filter { it.isNotBlank() && !it.startsWith("#") }
        val releaseNotesLines = Files.readAllLines(releaseNotesPath)
        val knownIssues =  Files.readAllLines(knownIssuesPath).joinToString(separator = "\n")
        val installation =  Files.readAllLines(installationPath).joinToString(separator = "\n")
        val contributors =  Files.readAllLines(contributorsPath).joinToString(separator = "\n")

        var output =
        // Header section
            "" +
                "[color=#008486][size=200][b]${readmeLines[0]}[/b][/size][/color]\n" +
                "\n" +
                "[color=#006586][size=175]${readmeLines[1]}[/size][/color]\n" +
                "\n" +
                "\n" +
                "\n" +
                "[img]https://www.builds.example/static/Downloads.png[/img]\n" +
                "\n" +
                "[size=125][b]Desktop:[/b] [url]https://releases.builds.example/forge/forge-gui-desktop/$version/forge-gui-desktop-$version.tar.bz2[/url][/size]\n" +
                "\n" +
                "\n" +
                "\n" +

        // Announcements section
                "[img]https://www.builds.example/static/Announcements.png[/img]\n" +
                "\n"
        for (line in announcementsLines) {
            output += "[size=125]$line[/size]\n\n"
        }
        output += "\n" +
                "\n" +

        // Release Notes section
                "[img]https://www.builds.example/static/ReleaseNotes.png[/img]\n" +
                "\n"

        val newCards = Files.readAllLines(newCardsFile).first()
        if (newCards.isNotBlank()) {
            output += "[size=140][b]New Cards[/b][/size]\n"
            output += "[size=125]$newCards[/size]\n\n"
        }

        // Splits CHANGES.txt into sections, starting a new one at each "- Title -" line once text
        // has built up. Text before the first header stays in the first section.
        val releaseNoteSections = ArrayList<String>()
        var releaseNoteTemp = ""
        for (line in releaseNotesLines) {
            if (line.startsWith("- ") && line.endsWith(" -") && releaseNoteTemp.isNotBlank()) {
                releaseNoteSections.add(releaseNoteTemp.trim())
                releaseNoteTemp = ""
            }
            releaseNoteTemp += "$line\n"
        }
        if (releaseNoteTemp.isNotBlank()) {
            releaseNoteSections.add(releaseNoteTemp.trim())
        }
        for (section in releaseNoteSections) {
            val splitSection = section.split(Regex("[\r\n]+"))
            // Strips the two-character markers from each section's first line, so "- Bug fixes -"
            // becomes "Bug fixes". That first line needs at least four characters.
            val trimmed = splitSection[0].substring(2..splitSection[0].length - 3)
            output += "[size=140][b]${trimmed}[/b][/size]\n[size=125]"
            output += splitSection.subList(1, splitSection.size).joinToString("\n")
            output += "[/size]\n\n"
        }

        output += "\n" +
                "\n" +
                "\n" +
                // Known Issues section
                "[img]https://www.builds.example/static/KnownIssues.png[/img]\n" +
                "\n" +
                "[size=125]$knownIssues[/size]\n" +
                "\n" +
                "\n" +
                "\n" +

                // Installation section
                "[img]https://www.builds.example/static/Installation.png[/img]\n" +
                "\n" +
                "[size=125]$installation[/size]\n" +
                "\n" +
                "\n" +
                "\n" +

                // Active Contributors section
                "[img]https://www.builds.example/static/Contributors.png[/img]\n" +
                "\n" +
                "[size=125]$contributors\n" +
                "\n" +

                // Credits section
                "(Quest icons used created by Arvel Dunmore, from his Legendora set http://iconartist.example)\n" +
                "(Thanks to the XMage team for permission to use their targeting arrows.)\n" +
                "(Thanks to http://www.freesound.org/browse/ for providing some sound files.)\n" +
                "[/size]\n"
        return output
    }

    /**
     * Wraps each of the four statistics files in a spoiler tag titled with its file name, except
     * CompleteStats.txt, which is titled "Overall Editions". Lines are joined without a trailing
     * newline, so the closing tag follows the last line directly.
     */
    private fun generateCardStatsPost(): String {
        val cardStatsOutputPath =
            getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("tools").resolve("EditionTrackingResults")
        val releaseTopicStatFiles = listOf(
            "DistinctStats.txt",
            "CompleteStats.txt",
            "FormatStandard.txt",
            "FormatModern.txt"
        )
        var output = ""
        for (statsFile in releaseTopicStatFiles) {
            val cardStatsData = Files.readAllLines(cardStatsOutputPath.resolve(statsFile))
            output += if (statsFile == "CompleteStats.txt") {
                "[spoiler=Overall Editions]\n"
            } else {
                "[spoiler=$statsFile]\n"
            }
            output += cardStatsData.joinToString("\n")
            output += "[/spoiler]\n\n"
        }
        return output
    }

    /**
     * Sends the message to the "general" channel with a 2.5% chance per build, when Math.random()
     * falls below 0.025.
     */
    private fun printCatchphrase(api: DiscordAPI) {
        if (Math.random() < 0.025) {
            val forgeServerChannel = getForgeServerChannel("general", api)
            forgeServerChannel?.sendMessage("Firin' up the Forge!")
        }
    }

    /**
     * Writes the scrubbed log to build-log.txt in workingDirectory and uploads it with message to
     * the channel named by channelPropertyKey. It waits for the upload, then deletes the file. The
     * file is deleted even when no channel is found.
     */
    private fun sendErrorLogsToDiscord(processOutput: ProcessOutput, message: String, channelPropertyKey: String) {
        val tempLogPath = getPathProperty("workingDirectory").resolve("build-log.txt")
        val channel = getForgeServerChannel(getStringProperty(channelPropertyKey), api)
        Files.write(tempLogPath, sanitizeLogs(processOutput).toByteArray())
        channel?.sendFile(tempLogPath.toFile(), "$message. See the attached log for details.")?.get()
        Files.delete(tempLogPath)
    }

    /**
     * Puts stdout and stderr under headers. It then blanks the configured directory paths and
     * replaces credential values with redaction markers.
     */
    private fun sanitizeLogs(processOutput: ProcessOutput): String {
        var output = "=======\nSTDOUT:\n=======\n" + processOutput.stdOut
        output += "\n\n\n=======\nSTDERR:\n=======\n" + processOutput.stdErr
        val stringsToReplace = listOf(
            getStringProperty("repositoryDirectory") to "",
            getStringProperty("workingDirectory") to "",
            getStringProperty("buildLogDirectory") to "",
            getStringProperty("slightlyMagicUsername") to "***REDACTED USERNAME***",
            getStringProperty("slightlyMagicPassword") to "***REDACTED PASSWORD***",
            getStringProperty("ftpUsername") to "***REDACTED FTP USERNAME***",
            getStringProperty("ftpPassword") to "***REDACTED FTP PASSWORD***",
            getStringProperty("gitLabApiPrivateToken") to "***REDACTED API TOKEN***"
        )
        // The regex is greedy and its "." matches any character. On "[INFO] /home/u/.m2/repo" it
        // replaces "/home/u/.m2", which gives "[INFO] .m2//repo".
        output = output.replace(Regex("/.*/.m2"), ".m2/")
        // Blank values are skipped because replacing an empty string would insert the replacement
        // between every character.
        for (pair in stringsToReplace.filterNot { it.first.isBlank() }) {
            output = output.replace(pair.first, pair.second)
        }
        return output
    }
}
