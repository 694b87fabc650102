/*
 * Carries one run's output streams, exit code, duration and optional error message.
 */
package ch.fenvabex.zerocode.core

public data class ExecutionResult(
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
    val durationMs: Long,
    val error: String? = null
)
