/*
 * Maps the JSON prices usd, eur and tix; any of them may be null.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class Prices(
    @param:JsonProperty("usd")
    val usd: Double?,
    @param:JsonProperty("eur")
    val eur: Double?,
    @param:JsonProperty("tix")
    val tix: Double?
)
