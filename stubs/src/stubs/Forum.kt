// Release forum stand-in (see WebStandIns.kt): log in, then post a topic or a reply through a form
// that carries a token; posts are kept in memory and printed.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID

class Forum(private val data: () -> JsonNode) : HttpHandler {
    private val formTokens = mutableMapOf<String, String>()
    private val topics = mutableListOf<MutableList<String>>()

    override fun handle(exchange: HttpExchange) {
        val page = exchange.pathParts().joinToString("/")
        val query = exchange.query()
        val post = exchange.requestMethod == "POST"
        val session = exchange.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        when {
            page == "ucp.php" && query["mode"] == "login" && post -> {
                val form = exchange.form()
                val account = data()
                if (form["username"] != account["username"].asText() || form["password"] != account["password"].asText()) {
                    return html(exchange, 403, "<p>You have specified an incorrect username or password.</p>")
                }
                val sid = UUID.randomUUID().toString()
                formTokens[sid] = ""
                exchange.responseHeaders.add("Set-Cookie", "sid=$sid")
                html(exchange, 200, "<p>You have been successfully logged in.</p>")
            }
            page != "posting.php" -> html(exchange, 404, "<p>The requested page does not exist.</p>")
            session == null || session !in formTokens -> html(exchange, 403, "<p>You need to log in to post.</p>")
            !post -> {
                val token = UUID.randomUUID().toString()
                formTokens[session] = token
                val now = System.currentTimeMillis() / 1000
                html(exchange, 200, "<form method=\"post\">" +
                        "<input type=\"hidden\" name=\"topic_cur_post_id\" value=\"${topics.sumOf { it.size }}\">" +
                        "<input type=\"hidden\" name=\"lastclick\" value=\"$now\">" +
                        "<input type=\"hidden\" name=\"creation_time\" value=\"$now\">" +
                        "<input type=\"hidden\" name=\"form_token\" value=\"$token\"></form>")
            }
            else -> {
                val form = exchange.form()
                if (form["form_token"].isNullOrEmpty() || form["form_token"] != formTokens[session]) {
                    return html(exchange, 400, "<p>The submitted form was invalid. Try submitting again.</p>")
                }
                formTokens[session] = ""
                val f = query["f"]
                val topic = if (query["mode"] == "post") {
                    topics += mutableListOf(form["message"] ?: "")
                    println("Forum: new topic ${topics.size} in forum $f: ${form["subject"]}\n${form["message"]}")
                    topics.size
                } else {
                    val t = query["t"]?.toIntOrNull()?.takeIf { it in 1..topics.size }
                        ?: return html(exchange, 404, "<p>The requested topic does not exist.</p>")
                    topics[t - 1] += form["message"] ?: ""
                    println("Forum: reply to topic $t in forum $f:\n${form["message"]}")
                    t
                }
                html(exchange, 200, "<div id=\"message\"><div><h2>Information</h2><p>This message has been posted successfully.</p>" +
                        "<p><a href=\"./index.php\">Board index</a><br><a href=\"./viewtopic.php?f=$f&amp;t=$topic\">View your submitted message</a></p></div></div>")
            }
        }
    }

    private fun html(exchange: HttpExchange, code: Int, body: String) =
        exchange.respond(code, "<html><body>$body</body></html>".toByteArray(), "text/html; charset=UTF-8")
}
