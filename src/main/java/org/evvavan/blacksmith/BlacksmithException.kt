/*
 * Exception for bot failures whose second constructor appends a command's captured stdout and
 * stderr under labelled headings.
 */
package org.evvavan.blacksmith

import net.lanrelor.util.ProcessOutput

class BlacksmithException(message: String) : Exception(message) {
    constructor(message: String, processOutput: ProcessOutput) : this("$message\n${formatProcessOutput(processOutput)}")
}

private fun formatProcessOutput(processOutput: ProcessOutput): String {
    return "STDOUT:\n\n${processOutput.stdOut}\n\nSTDERR:\n\n${processOutput.stdErr}";
}
