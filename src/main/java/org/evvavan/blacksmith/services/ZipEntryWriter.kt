/*
 * Writes each received file into the zip as one entry named by its bare file name, reading the
 * whole file into memory. Two files with the same name in different folders would give a duplicate
 * entry name, which ZipOutputStream rejects.
 */
package org.evvavan.blacksmith.services

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ZipEntryWriter(private val stream: ZipOutputStream) : Consumer<Path> {
    override fun accept(file: Path) {
        stream.putNextEntry(ZipEntry(file.fileName.toString()))
        stream.write(Files.readAllBytes(file))
        stream.closeEntry()
    }
}
