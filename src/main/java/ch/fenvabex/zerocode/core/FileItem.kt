/*
 * Describes one listed file or directory with its path, size and modification time.
 */
package ch.fenvabex.zerocode.core

public data class FileItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModified: Long
)
