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

    var reader = BufferedReader(InputStreamReader(process.inputStream));
    var line = reader.readLine();
    while (line != null) {
        stdOut += line.trim() + "\n";
        line = reader.readLine();
    }

    // Stderr is read only after stdout reaches end of stream.
    reader = BufferedReader(InputStreamReader(process.errorStream));
    line = reader.readLine();
    while (line != null) {
        stdErr += line.trim() + "\n";
        line = reader.readLine();
    }

    return ProcessOutput(stdOut.trim(), stdErr.trim(), process.waitFor());
}
