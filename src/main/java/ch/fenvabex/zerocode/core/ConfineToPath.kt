package ch.fenvabex.zerocode.core

import java.io.File
import java.io.IOException

/**
 * Resolves a path for FileOperator: relative paths against the workspace, absolute ones as given,
 * the result canonical. The workspace is always accepted, also where it lies inside a forbidden
 * root (the internal workspace sits in the app's data dir). Elsewhere a forbidden root refuses
 * before an allowed root accepts, and a path inside neither is refused.
 */
@Throws(IOException::class)
public fun confineToPath(path: String, workspace: File, allowedRoots: List<File>, forbiddenRoots: List<File>): File {
    val given = File(path)
    val file = (if (given.isAbsolute) given else File(workspace, path)).canonicalFile
    fun inside(root: File): Boolean = file.toPath().startsWith(root.canonicalFile.toPath())
    return when {
        inside(workspace) -> file
        forbiddenRoots.any { inside(it) } -> throw IOException("Access to the app's private data is refused: $path")
        allowedRoots.any { inside(it) } -> file
        else -> throw IOException("Path is outside the workspace and the allowed roots: $path")
    }
}
