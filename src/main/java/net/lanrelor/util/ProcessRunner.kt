package net.lanrelor.util

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Path

/**
 * Runs the command through the configured shell and its command flag, so shell syntax in the
 * command works; both streams are trimmed per line and overall.
 */
fun executeCommand(command: String, workingDirectory: Path): ProcessOutput {
    var process: Process = Runtime.getRuntime().exec(arrayOf(getStringProperty("shell"), getStringProperty("shellCommand"), command), null, workingDirectory.toAbsolutePath().toFile());

    var stdOut: String = "";
    var stdErr: String = "";

    // Stderr is read on its own thread while stdout is read here, so neither pipe can fill up and
    // stop the command.
    val stdErrReader = Thread {
        val reader = BufferedReader(InputStreamReader(process.errorStream));
        var line = reader.readLine();
        while (line != null) {
            stdErr += line.trim() + "\n";
            line = reader.readLine();
        }
    }
    stdErrReader.start();

    var reader = BufferedReader(InputStreamReader(process.inputStream));
    var line = reader.readLine();
    while (line != null) {
        stdOut += line.trim() + "\n";
        line = reader.readLine();
    }
    stdErrReader.join();

    return ProcessOutput(stdOut.trim(), stdErr.trim(), process.waitFor());
}
