/*
 * Binds related-site links from JSON keys such as tcgplayer_decks and edhrec, and each link is a
 * nullable String.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class RelatedUris(
    @param:JsonProperty("gatherer")
    val gatherer: String?,
    @param:JsonProperty("tcgplayer_decks")
    val tcgPlayerDecks: String?,
    @param:JsonProperty("edhrec")
    val edhRec: String?,
    @param:JsonProperty("mtgtop8")
    val mtgTop8: String?
)
