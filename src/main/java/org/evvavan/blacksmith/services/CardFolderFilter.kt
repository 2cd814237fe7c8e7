/*
 * Excludes entries named "upcoming" or "mkzip.sh" when listing the cards folder; every other entry
 * passes.
 */
package org.evvavan.blacksmith.services

import java.nio.file.Path
import java.util.function.Predicate

internal object CardFolderFilter: Predicate<Path> {
    override fun test(file: Path) = !listOf("upcoming", "mkzip.sh").contains(file.fileName.toString())
}
