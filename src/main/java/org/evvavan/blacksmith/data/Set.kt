/*
 * Maps one JSON set entry through Jackson property names onto an immutable data class.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class Set(
        @JsonProperty("code") val code: String,
        @JsonProperty("name") val name: String,
        @JsonProperty("set_type") val setType: String,
        @JsonProperty("released_at") val releasedAt: String?,
        @JsonProperty("search_uri") val searchUri: String,
        @JsonProperty("block") val block: String?,
        @JsonProperty("digital") val digital: Boolean?,
        @JsonProperty("foil_only") val foil: Boolean?
)
