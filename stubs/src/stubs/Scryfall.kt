// Scryfall stand-in (see WebStandIns.kt): the list of sets, and each set's cards in pages.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/**
 * Serves the set list and each set's cards from the data file. Unlike Scryfall, search understands
 * only an e:<set code> query, page size comes from page_size in the data, and errors carry only a
 * message field.
 */
class Scryfall(private val base: String, private val data: () -> JsonNode) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val scryfall = data()
        val sets = scryfall["sets"].map { (it.deepCopy<ObjectNode>()).put("search_uri", "$base/cards/search?q=e%3A${it["code"].asText()}") }
        when (exchange.pathParts().joinToString("/")) {
            "sets" -> exchange.respond(200, list(sets, false))
            "cards/search" -> {
                val code = exchange.query()["q"]?.removePrefix("e:")
                val set = sets.firstOrNull { it["code"].asText().equals(code, ignoreCase = true) }
                    ?: return exchange.respond(404, jsonMessage("No cards found"))
                val cards = scryfall["cards"].filter { it["set"].asText() == set["code"].asText() }
                val page = exchange.query()["page"]?.toInt() ?: 1
                val pageSize = scryfall["page_size"].asInt()
                val pageCards = cards.drop((page - 1) * pageSize).take(pageSize).map { card ->
                    val id = "${set["code"].asText()}-${card["collector_number"].asText()}"
                    scryfall["card_defaults"].deepCopy<ObjectNode>().setAll<ObjectNode>(card as ObjectNode)
                        .put("id", id).put("uri", "$base/cards/$id").put("scryfall_uri", "$base/card/$id")
                        .put("set_name", set["name"].asText()).put("set_uri", "$base/sets/${set["code"].asText()}")
                        .put("scryfall_set_uri", "$base/sets/${set["code"].asText()}")
                }
                val hasMore = page * pageSize < cards.size
                val result = list(pageCards, hasMore).put("total_cards", cards.size)
                if (hasMore) result.put("next_page", "$base/cards/search?q=e%3A$code&page=${page + 1}")
                exchange.respond(200, result)
            }
            else -> exchange.respond(404, jsonMessage("Not found"))
        }
    }

    private fun list(items: List<JsonNode>, hasMore: Boolean): ObjectNode =
        mapper.createObjectNode().put("object", "list").put("has_more", hasMore).also { it.putArray("data").addAll(items) }
}
