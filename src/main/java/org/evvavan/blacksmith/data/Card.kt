/*
 * Holds one card record read from JSON, with each constructor parameter bound by its @JsonProperty
 * name to a snake_case key. Nullable parameters cover keys that may be absent or null, and nested
 * values such as image URIs, prices and legalities map onto their own classes. Only name and
 * duplicateIndex are var, so they are the only fields that can change after construction.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor parameter,
 * including the mutable name and duplicateIndex. For example, two cards built from the same JSON
 * but with duplicateIndex 0 and 1 compare unequal and can sit side by side in a set.
 * duplicateIndex has no JSON key and starts at 0 unless the caller passes another value. Changing
 * name or duplicateIndex on a card already held in a hash-based collection changes its hash.
 */
data class Card(@JsonProperty("id") val id: String,
                @JsonProperty("uri") val uri: String,
                @JsonProperty("scryfall_uri") val scryfallUri: String,

                @JsonProperty("image_uri") val imageUri: String?,
                @JsonProperty("image_uris") val imageUris: ImageUris?,

                @JsonProperty("multiverse_id") val multiverseId: Int,

                @JsonProperty("name") var name: String,
                @JsonProperty("mana_cost") val manaCost: String?,
                @JsonProperty("cmc") val convertedManaCost: String,
                @JsonProperty("type_line") val typeLine: String?,
                @JsonProperty("oracle_text") val oracleText: String?,
                @JsonProperty("power") val power: String?,
                @JsonProperty("toughness") val toughness: String?,
                @JsonProperty("loyalty") val loyalty: String?,
                @JsonProperty("colors") val colors: List<String>?,
                @JsonProperty("color_identity") val colorIdentity: List<String>?,

                @JsonProperty("layout") val layout: String,
                @JsonProperty("legalities") @JsonIgnore val legalities: Legalities?,
                @JsonProperty("reserved") val reserved: Boolean,

                @JsonProperty("set") val set: String,
                @JsonProperty("set_name") val setName: String,
                @JsonProperty("set_uri") val setUri: String,
                @JsonProperty("scryfall_set_uri") val scryfallSetUri: String,
                @JsonProperty("collector_number") val collectorNumber: String,
                @JsonProperty("digital") val digital: Boolean,
                @JsonProperty("rarity") val rarity: String,
                @JsonProperty("flavor_text") val flavorText: String?,
                @JsonProperty("artist") val artist: String?,
                @JsonProperty("frame") val frame: String,
                @JsonProperty("border_color") val borderColor: String,
                @JsonProperty("timeshifted") val timeShifted: Boolean,
                @JsonProperty("colorshifted") val colorShifted: Boolean,
                @JsonProperty("futureshifted") val futureShifted: Boolean,
                @JsonProperty("prices") val prices: Prices,
                @JsonProperty("related_uris") @JsonIgnore val relatedUris: RelatedUris?,

                @JsonProperty("purchase_uris") @JsonIgnore val purchaseUris: PurchaseUris?,

                @JsonProperty("mtgo_id") @JsonIgnore val mtgoId: String?,

                @JsonProperty("card_faces") @JsonIgnore val cardFaces: List<CardFace>?,
                @JsonProperty("all_parts") @JsonIgnore val allParts: List<CardPart>?,

                @JsonProperty("life_modifier") @JsonIgnore val lifeModifier: String?,
                @JsonProperty("hand_modifier") @JsonIgnore val handModifier: String?,

                @JsonIgnore var duplicateIndex: Int = 0
                )
