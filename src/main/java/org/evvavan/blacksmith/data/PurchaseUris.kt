/*
 * Collects purchase links from JSON keys, mapping names such as card_kingdom and tcgplayer onto
 * camel-case properties; every link is a nullable String, so a store without a link leaves null.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class PurchaseUris(
    @param:JsonProperty("amazon")
    val amazon: String?,
    @param:JsonProperty("ebay")
    val ebay: String?,
    @param:JsonProperty("tcgplayer")
    val tcgPlayer: String?,
    @param:JsonProperty("magiccardmarket")
    val magicCardMarket: String?,
    @param:JsonProperty("cardhoarder")
    val cardHoarder: String?,
    @param:JsonProperty("card_kingdom")
    val cardKingdom: String?,
    @param:JsonProperty("isle_of_cards")
    val isleOfCards: String?,
    @param:JsonProperty("mtgo_traders")
    val mtgoTraders: String?
)
