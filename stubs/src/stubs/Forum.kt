// Release forum stand-in (see WebStandIns.kt): log in, then post a topic or a reply through a form
// that carries a token; posts are kept in memory and printed. It answers on its own port over plain
// sockets, because the JDK's HTTP server spells the cookie header "Set-cookie" and the bot reads
// "Set-Cookie".
package stubs

import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Accepts loopback connections on a daemon thread and gives each one a daemon thread of its own,
 * but Forum.serve is synchronized, so requests run one at a time. Each connection carries one
 * request and is closed after the answer, with no keep-alive. Only the login and posting pages
 * exist. A session holds one form token at a time: each fetch of the posting page issues a new one
 * and a successful post clears it, so an older form is rejected with 400.
 */
fun startForum(port: Int, data: () -> JsonNode): ServerSocket {
    val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val forum = Forum(data)
    thread(isDaemon = true, name = "forum") {
        while (true) {
            val socket = server.accept()
            thread(isDaemon = true) { socket.use { forum.serve(it) } }
        }
    }
    return server
}

class Forum(private val data: () -> JsonNode) {
    private val formTokens = mutableMapOf<String, String>()
    private val topics = mutableListOf<MutableList<String>>()

    private fun InputStream.readLine() = generateSequence { read().takeIf { it >= 0 } }
        .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").trimEnd('\r')

    @Synchronized
    fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val (method, target) = input.readLine().split(" ")
        val headers = generateSequence { input.readLine().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0).toString(Charsets.UTF_8)
        val session = headers["cookie"]?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        var cookie: String? = null
        val (code, page) = answer(method == "POST", target.substringBefore("?").substringAfterLast("/"),
            decodeForm(target.substringAfter("?", "")), decodeForm(body), session) { cookie = it }
        val html = "<html><body>$page</body></html>".toByteArray()
        socket.getOutputStream().write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\n" +
                "Content-Type: text/html; charset=UTF-8\r\nContent-Length: ${html.size}\r\n" +
                (cookie?.let { "Set-Cookie: $it\r\n" } ?: "") + "Connection: close\r\n\r\n").toByteArray() + html)
    }

    private fun answer(post: Boolean, page: String, query: Map<String, String>, form: Map<String, String>,
                       session: String?, setCookie: (String) -> Unit): Pair<Int, String> = when {
        page == "ucp.php" && query["mode"] == "login" && post -> {
            val account = data()
            if (form["username"] != account["username"].asText() || form["password"] != account["password"].asText()) {
                403 to "<p>You have specified an incorrect username or password.</p>"
            } else {
                val sid = UUID.randomUUID().toString()
                formTokens[sid] = ""
                setCookie("sid=$sid")
                200 to "<p>You have been successfully logged in.</p>"
            }
        }
        page != "posting.php" -> 404 to "<p>The requested page does not exist.</p>"
        session == null || session !in formTokens -> 403 to "<p>You need to log in to post.</p>"
        !post -> {
            val token = UUID.randomUUID().toString()
            formTokens[session] = token
            val now = System.currentTimeMillis() / 1000
            200 to "<form method=\"post\">" +
                    "<input type=\"hidden\" name=\"topic_cur_post_id\" value=\"${topics.sumOf { it.size }}\">" +
                    "<input type=\"hidden\" name=\"lastclick\" value=\"$now\">" +
                    "<input type=\"hidden\" name=\"creation_time\" value=\"$now\">" +
                    "<input type=\"hidden\" name=\"form_token\" value=\"$token\"></form>"
        }
        form["form_token"].isNullOrEmpty() || form["form_token"] != formTokens[session] ->
            400 to "<p>The submitted form was invalid. Try submitting again.</p>"
        query["mode"] == "reply" && query["t"]?.toIntOrNull() !in 1..topics.size ->
            404 to "<p>The requested topic does not exist.</p>"
        else -> {
            formTokens[session] = ""
            val f = query["f"]
            val topic = if (query["mode"] == "post") {
                topics += mutableListOf(form["message"] ?: "")
                println("Forum: new topic ${topics.size} in forum $f: ${form["subject"]}\n${form["message"]}")
                topics.size
            } else {
                val t = query["t"]!!.toInt()
                topics[t - 1] += form["message"] ?: ""
                println("Forum: reply to topic $t in forum $f:\n${form["message"]}")
                t
            }
            200 to "<div id=\"message\"><div><h2>Information</h2><p>This message has been posted successfully.</p>" +
                    "<p><a href=\"./index.php\">Board index</a><br><a href=\"./viewtopic.php?f=$f&amp;t=$topic\">View your submitted message</a></p></div></div>"
        }
    }
}
