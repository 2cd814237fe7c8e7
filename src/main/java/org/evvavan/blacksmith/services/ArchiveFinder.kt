/*
 * Stream consumer that stores in the shared reference each path whose name ends in ".tar.bz2".
 * With several matches, the last one seen stays.
 */
package org.evvavan.blacksmith.services

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

internal class ArchiveFinder(private val outputPath: AtomicReference<Path?>) : Consumer<Path> {
    override fun accept(file: Path) {
        if (file.fileName.toString().endsWith(".tar.bz2")) {
            outputPath.set(file)
        }
    }
}
