/*
 * Holds a status code, a raw byte body and an optional cookie string.
 */
package net.lanrelor.util

data class RawResponse(val code: Int, val body: ByteArray, val cookies: String?);
