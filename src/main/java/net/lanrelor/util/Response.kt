/*
 * Holds a status code, a text body and an optional cookie string.
 */
package net.lanrelor.util

data class Response(val code: Int, val body: String, val cookies: String?);
