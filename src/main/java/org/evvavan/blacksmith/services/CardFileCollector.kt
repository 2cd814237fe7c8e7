/*
 * Takes one subfolder of the cards folder and adds each file in it to cards as the relative path
 * "subfolder/file". For example, ".../cardsfolder/a/abc.txt" becomes "a/abc.txt", so listings
 * taken from two checkouts compare equal.
 */
package org.evvavan.blacksmith.services

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer

internal class CardFileCollector(private val cards: MutableList<Path>) : Consumer<Path> {
    override fun accept(letterFolder: Path) {
        Files.list(letterFolder).use { fileStream ->
            fileStream.forEach { cardFile ->
                val parent = cardFile.parent
                cards.add(parent.fileName.resolve(cardFile.fileName))
            }
        }
    }
}
