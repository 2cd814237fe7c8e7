// Stand-ins for the web services the bot calls: GitLab, Scryfall, MTGJSON and the release forum.
// Small working replacements on the JDK's HTTP server (the forum on a socket of its own), serving
// what a data file holds (re-read on each request, so edits show at once); they are not those
// services.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.nio.file.Path
import java.nio.file.Paths

val mapper = jacksonObjectMapper()

/** Usage: WebStandInsKt <port> <data file>; the forum answers on the next port. */
fun main(args: Array<String>) {
    val (server, forum) = startWebStandIns(args[0].toInt(), args[0].toInt() + 1, Paths.get(args[1]))
    println("Web stand-ins listening on http://localhost:${server.address.port}, the forum on port ${forum.localPort}")
}

fun startWebStandIns(port: Int, forumPort: Int, dataFile: Path): Pair<HttpServer, ServerSocket> {
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val base = "http://localhost:${server.address.port}"
    val data = { mapper.readTree(dataFile.toFile()) }
    server.createContext("/gitlab/api/v4", GitLab { data()["gitlab"] })
    server.createContext("/scryfall", Scryfall("$base/scryfall") { data()["scryfall"] })
    server.createContext("/mtgjson", MtgJson { data()["mtgjson"] })
    server.start()
    return server to startForum(forumPort) { data()["forum"] }
}

fun decodeForm(form: String?): Map<String, String> = (form ?: "").split("&").filter { it.contains("=") }
    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

fun HttpExchange.query() = decodeForm(requestURI.rawQuery)

fun HttpExchange.form() = decodeForm(requestBody.readBytes().toString(Charsets.UTF_8))

/** The path after the handler's own context, split at slashes. */
fun HttpExchange.pathParts() = requestURI.path.removePrefix(httpContext.path).split("/").filter { it.isNotEmpty() }

fun HttpExchange.respond(code: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
    close()
}

fun HttpExchange.respond(code: Int, body: JsonNode) = respond(code, mapper.writeValueAsBytes(body))

fun jsonMessage(message: String): JsonNode = mapper.createObjectNode().put("message", message)
