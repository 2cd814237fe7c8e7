/*
 * Holds a finished process's standard output, standard error and exit code.
 */
package net.lanrelor.util

data class ProcessOutput(val stdOut: String, val stdErr: String, val exitCode: Int)
