/*
 * Keeps string rows in a UTF-8 text file, one per line, each a key followed by tab-separated
 * values. initialize must run first so the file exists. Each write reads every line, edits the
 * list in memory and rewrites the whole file without a trailing newline.
 */
package net.lanrelor.util

import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class FlatFileMapDB(val path: Path) {

    /**
     * Creates the parent directories and an empty file only when it is absent, so existing rows
     * are kept.
     */
    fun initialize() {
        Files.createDirectories(path.parent)
        if (Files.notExists(path)) {
            Files.write(path, "".toByteArray(charset("UTF-8")), StandardOpenOption.CREATE_NEW)
        }
    }

    /**
     * Matching on the key plus a tab means "a" leaves "ab\t1" alone; insertOrUpdate("a", "1", "2")
     * then appends "a\t1\t2".
     */
    fun insertOrUpdate(key: String, vararg values: String) {
        val lines = Files.readAllLines(path)

        // Remove any existing value
        lines.removeIf { it.startsWith("$key\t") }

        // Insert the row
        lines.add("$key\t${values.joinToString("\t")}")

        // Rewrite the file
        Files.write(path,
                lines.joinToString("\n").toByteArray(charset("UTF-8")),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)
    }

    // Each row is the key followed by its tab-separated values
    operator fun get(key: String): List<String> {
        // single throws when no row or more than one row matches; for "a\t1\t2", substring(2)
        // gives "1\t2", split into ["1", "2"].
        return Files.readAllLines(path).single { it.startsWith("$key\t") }.substring(key.length + 1).split("\t")
    }

    fun getAllLines(): Map<String, List<String>> {
        val output = mutableMapOf<String, List<String>>()
        Files.readAllLines(path).forEach {
            // Each key is looked up again through get, which rereads the file.
            val key = it.split("\t")[0]
            output[key] = get(key)
        }
        return output
    }

    fun delete(key: String) {
        val lines = Files.readAllLines(path)

        // Remove the row
        lines.removeIf { it.startsWith("$key\t") }

        // Rewrite the file
        Files.write(path,
                lines.joinToString("\n").toByteArray(charset("UTF-8")),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)
    }

    /**
     * Compares the exact first field and rewrites the file once for the whole list.
     */
    fun delete(keys: List<String>) {
        val lines = Files.readAllLines(path)

        // Remove the rows
        lines.removeIf { keys.contains(it.split("\t")[0]) }

        // Rewrite the file
        Files.write(path,
                lines.joinToString("\n").toByteArray(charset("UTF-8")),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)
    }

}
