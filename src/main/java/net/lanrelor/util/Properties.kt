/*
 * Reads the properties file named by the PROPERTIES_LOCATION environment variable into a shared
 * global and serves typed lookups from it. loadProperties must run before any getter, because each
 * getter dereferences the global with !! and throws while it is still null.
 */
package net.lanrelor.util

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

var properties: Properties? = null;

private val log: Logger = LogManager.getLogger("Properties");

fun loadProperties() {
    val propertiesLocation = System.getenv("PROPERTIES_LOCATION");
    log.info("Loading properties from $propertiesLocation")

    val props = Properties()
    BufferedReader(InputStreamReader(FileInputStream(propertiesLocation))).use { props.load(it) }

    // The global is assigned only after the whole file has loaded, so a failed read leaves the
    // earlier value in place.
    properties = props;

    log.info("Properties loaded");
}

fun getStringProperty(key: String): String {
    // A missing key gives null, which Kotlin's toString turns into the string "null".
    return properties!!.get(key).toString();
}

fun getPathProperty(key: String): Path {
    return Paths.get(properties!!.get(key).toString());
}

fun getIntProperty(key: String): Int {
    return properties!!.get(key).toString().toInt();
}

fun getLongProperty(key: String): Long {
    return properties!!.get(key).toString().toLong();
}

fun getDoubleProperty(key: String): Double {
    return properties!!.get(key).toString().toDouble();
}

fun getBooleanProperty(key: String): Boolean {
    return properties!!.get(key).toString().toBoolean();
}
