/*
 * Shared bot helpers: Discord channel and role-mention lookups scoped to the configured server, a
 * UTF-8 line appender, and a version lookup with fallbacks. main builds a Blacksmith and starts
 * it.
 */
package org.evvavan.blacksmith

import de.btobastian.javacord.DiscordAPI
import de.btobastian.javacord.entities.Channel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Properties

import net.lanrelor.util.getStringProperty

var botStartTime: Long = 0;

fun getForgeServerChannel(channel: String, api: DiscordAPI): Channel? {
    // single throws unless exactly one server has the configured name, while singleOrNull yields
    // null for zero or several matching channels.
    return api.servers?.single { it.name == getStringProperty("discordServerName") }?.channels?.singleOrNull { it.name == channel };
}

fun getRoleMention(channel: Channel?, role: String): String? {
    val roleId = channel?.server?.roles?.singleOrNull { it.name == role }?.id;

    // A null channel, a missing role or a duplicate role name gives an empty string; otherwise
    // Discord's role mention syntax is returned.
    return if (roleId == null) "" else "<@&$roleId>";
}

fun appendToFile(file: Path, data: String) {
    Files.createDirectories(file.parent);
    Files.write(file, (data + "\n").toByteArray(Charsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
}

fun getVersion(): String {
    return try {
        val properties = Properties();
        Blacksmith::class.java.getResourceAsStream("version.properties").use { properties.load(it) };
        "v" + properties.getProperty("version");
    }
    catch (e: Exception) {
        // Fall back to the package manifest, then to the project's pom.xml
        var version = Blacksmith::class.java.`package`.implementationVersion;

        if (version == null) {
            // Uses the first line starting with <version>, so "  <version>1.2</version>" becomes
            // "1.2".
            version = Files.readAllLines(Paths.get("pom.xml")).first { it.trim().startsWith("<version>") }.trim().replace(Regex("</?version>"), "");
        }

        "v$version";
    }
}

fun main(args: Array<String>) {
    val blacksmith = Blacksmith();
    blacksmith.start();
}
