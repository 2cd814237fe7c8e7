/*
 * Keeps the paths of the statistics text files, all under a folder taken from the
 * statisticsDirectory property, and can create those files ahead of use. The paths are resolved
 * once, when the companion object is first touched. Calling initialize() creates the folder and
 * any listed file that is missing.
 */
package org.evvavan.blacksmith.data

import java.nio.file.Files
import java.nio.file.Path

import net.lanrelor.util.getPathProperty

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class Statistics {
    companion object {
        val log: Logger = LogManager.getLogger(Statistics::class.java)

        private val statisticsFolder: Path = getPathProperty("statisticsDirectory")

        val commandsFile: Path = statisticsFolder.resolve("commands.txt")
        val buildsFile: Path = statisticsFolder.resolve("builds.txt")
        val releasesFile: Path = statisticsFolder.resolve("releases.txt")
        val scryfallBytesFile: Path = statisticsFolder.resolve("scryfall-downloaded-bytes.txt")
        val pricesFile: Path = statisticsFolder.resolve("price-file-update-times.txt")
        val branchesFile: Path = statisticsFolder.resolve("branches.txt")
        val cardScriptsFile: Path = statisticsFolder.resolve("card-scripts.txt")

        private val allFiles: Array<Path> =
                arrayOf(
                        commandsFile,
                        buildsFile,
                        releasesFile,
                        scryfallBytesFile,
                        pricesFile,
                        branchesFile
                )

        fun initialize() {
            log.info("Creating statistics files")

            // createDirectories also makes missing parent folders and does not fail if the folder
            // already exists.
            Files.createDirectories(statisticsFolder)

            allFiles.forEach {
                // Existing files are left as they are, so their recorded contents survive repeated
                // calls and restarts.
                if (!Files.exists(it)) {
                    Files.createFile(it)
                }
            }

            log.info("Statistics files created")
        }
    }
}
