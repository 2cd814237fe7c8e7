/*
 * Returns the text between the first and second ":" of a card file's first line, so "Name:Foo Bar"
 * gives "Foo Bar".
 */
package org.evvavan.blacksmith.services

import java.nio.file.Files
import java.nio.file.Path

internal class CardNameReader(private val cardsFolder: Path) : (Path) -> String {
    override operator fun invoke(file: Path) = Files.readAllLines(cardsFolder.resolve(file))[0].split(":")[1]
}
