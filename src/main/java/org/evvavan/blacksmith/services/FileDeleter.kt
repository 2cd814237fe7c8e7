/*
 * Deletes each path it receives, and throws if a path is missing or is a non-empty directory.
 */
package org.evvavan.blacksmith.services

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer

internal object FileDeleter: Consumer<Path> {
    override fun accept(file: Path) {
        Files.delete(file)
    }
}
