/*
 * Pairs a list of sets with the has_more flag read from JSON.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class SetList(@JsonProperty("has_more") val hasMore: Boolean, @JsonProperty("data") val sets: List<Set>)
