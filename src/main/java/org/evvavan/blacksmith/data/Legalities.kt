/*
 * Holds a card's legality string for each format, as mapped by Jackson; every field is nullable.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class Legalities (

        @JsonProperty("standard")
        val standard: String?,
        @JsonProperty("frontier")
        val frontier: String?,
        @JsonProperty("modern")
        val modern: String?,
        @JsonProperty("pauper")
        val pauper: String?,
        @JsonProperty("legacy")
        val legacy: String?,
        @JsonProperty("penny")
        val penny: String?,
        @JsonProperty("vintage")
        val vintage: String?,
        @JsonProperty("duel")
        val duel: String?,
        @JsonProperty("commander")
        val commander: String?,
        @JsonProperty("1v1")
        val oneVersusOne: String?

)
