// MTGJSON stand-in (see WebStandIns.kt): AllCards.json.zip, zipped from the data file.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MtgJson(private val data: () -> JsonNode) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        if (exchange.pathParts() != listOf("json", "AllCards.json.zip")) return exchange.respond(404, jsonMessage("Not found"))
        val json = mapper.writeValueAsBytes(data()["AllCards"])
        // Stored, not deflated, so that the entry's header holds its size
        val entry = ZipEntry("AllCards.json").apply {
            method = ZipEntry.STORED
            size = json.size.toLong()
            crc = CRC32().apply { update(json) }.value
        }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { it.putNextEntry(entry); it.write(json); it.closeEntry() }
        exchange.respond(200, zip.toByteArray(), "application/zip")
    }
}
