/*
 * Holds image URL strings keyed by size; all are nullable, so callers must handle any being
 * missing.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class ImageUris (

        @JsonProperty("png")
        val png: String?,
        @JsonProperty("small")
        val small: String?,
        @JsonProperty("normal")
        val normal: String?,
        @JsonProperty("large")
        val large: String?

)
