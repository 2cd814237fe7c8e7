package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A card related to another, such as a token it makes or the other half of a meld pair.
 */
data class CardPart(
    @param:JsonProperty("id")
    val id: String,
    @param:JsonProperty("name")
    val name: String,
    @param:JsonProperty("uri")
    val uri: String
)
