package net.lanrelor.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

private val log: Logger = LogManager.getLogger("HttpUtils")

fun get(url: String, cookieString: String? = null, additionalHeaders: Map<String, String>? = null): Response {
    // All headers must be set before responseCode is first read, because reading it sends the
    // request.
    val connection = URL(url).openConnection() as HttpURLConnection

    // Request gzip compression, as we will handle this ourselves
    connection.setRequestProperty("Accept-Encoding", "gzip")

    // Add any additional custom headers
    additionalHeaders?.forEach { key, value ->
        connection.setRequestProperty(key, value)
    }

    // If provided, supply the cookie with the request
    if (cookieString != null) {
        connection.setRequestProperty("Cookie", cookieString)
    }

    // Always read the response, unless we are returned a 403 or 404
    return if (connection.responseCode != 404 && connection.responseCode != 403) {
        Response(code = connection.responseCode,
                body = readInputStream(connection),
                cookies = null)
    } else {
        // The body is not read for 403 or 404. This function never returns a cookie.
        Response(code = connection.responseCode, body = "", cookies = null)
    }
}

/**
 * Same as get, but the body comes back as undecoded bytes.
 */
fun getRaw(url: String, cookieString: String? = null, additionalHeaders: Map<String, String>? = null): RawResponse {
    val connection = URL(url).openConnection() as HttpURLConnection

    // Request gzip compression, as we will handle this ourselves
    connection.setRequestProperty("Accept-Encoding", "gzip")

    // Add any additional custom headers
    additionalHeaders?.forEach { key, value ->
        connection.setRequestProperty(key, value)
    }

    // If provided, supply the cookie with the request
    if (cookieString != null) {
        connection.setRequestProperty("Cookie", cookieString)
    }

    // Always read the response, unless we are returned a 403 or 404
    return if (connection.responseCode != 404 && connection.responseCode != 403) {
        RawResponse(code = connection.responseCode,
                body = readRawInputStream(connection),
                cookies = null)
    } else {
        RawResponse(code = connection.responseCode, body = byteArrayOf(), cookies = null)
    }
}

/**
 * Only values are URL-encoded; keys are sent as given. For example, ("q", "a b") becomes "q=a+b".
 * Empty data sends a POST with no body.
 */
fun post(url: String, data: List<Pair<String, String>>, cookieString: String? = null): Response {
    val dataBytes = if (data.isNotEmpty()) {
        data
                .map { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
                .joinToString("&")
                .toByteArray(Charsets.UTF_8)
    } else {
        null
    }

    val connection = URL(url).openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.requestMethod = "POST"

    // Request gzip compression, as we will handle this ourselves
    connection.setRequestProperty("Accept-Encoding", "gzip")

    if (dataBytes != null) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Content-Length", dataBytes.size.toString())
    }

    // If provided, supply the cookie with the request
    if (cookieString != null) {
        connection.setRequestProperty("Cookie", cookieString)
    }

    // If we have data, write it to the connection
    if (data.isNotEmpty() && dataBytes != null) {
        connection.outputStream.write(dataBytes)
    }

    // Reading headerFields sends the request, so the body must already be written by this point.
    // Only the first Set-Cookie header is kept.
    val cookie = connection.headerFields["Set-Cookie"]?.first()

    // Always read the response, even on 403
    return Response(code = connection.responseCode,
            body = readInputStream(connection),
            cookies = cookie)
}

/**
 * An error status carries its body on the error stream, which is null when there is no body; the
 * input stream throws on an error status.
 */
private fun responseStream(connection: HttpURLConnection): InputStream =
        (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream) ?: ByteArrayInputStream(byteArrayOf())

/**
 * Characters are decoded with the platform default charset. Only an exact "gzip" Content-Encoding
 * is decompressed.
 */
private fun readInputStream(connection: HttpURLConnection) = with (connection) {
    // Get the response stream reader, compensating for gzip compression (we requested earlier)
    val reader = if (contentEncoding == "gzip") {
        log.info("Reading data (compressed) from '$url'")
        InputStreamReader(GZIPInputStream(responseStream(connection)))
    } else {
        log.info("Reading data (uncompressed) from '$url'")
        InputStreamReader(responseStream(connection))
    }

    // Read all the characters in the response body
    val output = StringBuilder()
    while (true) {
        val char = reader.read()
        if (char == -1) { break }
        output.append(char.toChar())
    }
    output.toString()
}

/**
 * The content length counts the bytes as sent, which are compressed under gzip. It only sizes the
 * starting buffer, and the buffer grows as needed.
 */
private fun readRawInputStream(connection: HttpURLConnection) = with (connection) {
    // Get the response stream, compensating for gzip compression (we requested earlier)
    val reader = if (contentEncoding == "gzip") {
        log.info("Reading data (compressed) from '$url'")
        GZIPInputStream(responseStream(connection))
    } else {
        log.info("Reading data (uncompressed) from '$url'")
        responseStream(connection)
    }

    // Read all the bytes in the response body; the content length is -1 when unknown
    val output = ByteArrayOutputStream(maxOf(contentLength, 0))
    while (true) {
        // read returns one byte as 0 to 255, or -1 at end of stream. write keeps the low eight
        // bits.
        val byte = reader.read()
        if (byte == -1) { break }
        output.write(byte)
    }
    output.toByteArray()
}
