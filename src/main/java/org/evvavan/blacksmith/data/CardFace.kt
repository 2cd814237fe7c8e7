/*
 * Jackson maps one card face from snake_case JSON fields; every field except name is nullable.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class CardFace (

  @JsonProperty("name")
  val name: String,

  @JsonProperty("mana_cost")
  val manaCost: String?,

  @JsonProperty("type_line")
  val typeLine: String?,

  @JsonProperty("power")
  val power: String?,

  @JsonProperty("toughness")
  val toughness: String?,

  @JsonProperty("oracle_text")
  val oracleText: String?

)
