package org.evvavan.blacksmith.services

import java.nio.file.Path
import java.util.function.Predicate

/**
 * Keeps only files whose bare name is in the list.
 */
internal class StatFileFilter(private val releaseTopicStatFiles: List<String>) : Predicate<Path> {
    /**
     * Only the bare name counts, so the folder a file sits in is ignored.
     */
    override fun test(file: Path) = releaseTopicStatFiles.contains(file.fileName.toString())
}
