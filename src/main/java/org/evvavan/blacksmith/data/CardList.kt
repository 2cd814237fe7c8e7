/*
 * Jackson maps one page of results here; the JSON data array becomes cards, and nextPage is
 * nullable.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class CardList (

        @JsonProperty("total_cards")
        val totalCards: Int,

        @JsonProperty("has_more")
        val hasMore: Boolean,

        @JsonProperty("next_page")
        val nextPage: String?,

        @JsonProperty("data")
        val cards: List<Card>

)
