/*
 * Confines file reads, writes, listings, deletions and directory creation to paths resolved
 * against a workspace directory, and returns each outcome as a Result instead of throwing. The
 * workspace lives on shared external storage when all-files access is granted (or the API level is
 * below R). Otherwise it lives under the app's internal files directory, and it is recomputed on
 * every resolve. init must run first so the stored application context can pick the internal
 * location and add the app's private directories to the forbidden roots; before that, the app
 * instance is tried instead. Every public file operation that takes a path goes through
 * resolvePath, which hands the workspace, allowed roots and forbidden roots to confineToPath.
 */
package ch.fenvabex.zerocode.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log

import ch.fenvabex.zerocode.ZeroCodeApp

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

public object FileOperator {
    private const val TAG = "FileOperator"
    /**
     * Upper bound for readFile: 256 * 1024 = 262144 bytes; larger files are refused before any
     * byte is read.
     */
    private const val MAX_READ_BYTES = 256 * 1024L
    /**
     * Application context set by init; null until then, which leaves forbiddenRoots without the
     * app's data directories.
     */
    private var appContext: Context? = null

    /**
     * Stores the application context rather than the passed one, then creates the workspace and
     * its README; the context must be set first so getWorkspaceDir can choose internal storage.
     */
    public fun init(context: Context) {
        appContext = context.applicationContext
        ensureWorkspaceExists()
    }

    /**
     * Below Android R there is no all-files permission to check, so access is reported as granted.
     */
    public fun hasAllFilesAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /**
     * Does nothing below Android R. Opens the settings screen for this package; if starting it
     * throws, it falls back to the general all-files access settings screen.
     */
    public fun requestManageAllFilesAccess(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:" + activity.packageName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Fallback to generic MANAGE_ALL_FILES_ACCESS_PERMISSION", e)
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Returns an existing workspace immediately; otherwise it creates it and copies the old-layout
     * directory into it. Any exception while locating or creating the directory switches to the
     * internal files location, or to a fixed external path when no context is reachable.
     */
    public fun getWorkspaceDir(): File {
        var workspace: File
        val oldWorkspace: File

        try {
            val externalDir = Environment.getExternalStorageDirectory()
            workspace = File(externalDir, "zerocode/workspace")
            oldWorkspace = File(externalDir, "ZeroCodeWorkspace")

            // Without all-files access, keep the workspace in internal storage
            if (!hasAllFilesAccess()) {
                // Falls back to the app instance when init has not run; with neither, the external
                // path is kept even without access.
                val ctx = appContext ?: ZeroCodeApp.getInstanceOrNull()
                if (ctx != null) {
                    workspace = File(ctx.filesDir, "zerocode/workspace")
                }
            }

            if (workspace.exists()) {
                return workspace
            }
            // The mkdirs result is not checked; the migration below still runs and the path is
            // returned.
            workspace.mkdirs()
        } catch (e: Throwable) {
            Log.w(TAG, "Fallback to internal filesDir for workspace: ${e.message}")
            val ctx = appContext ?: ZeroCodeApp.getInstanceOrNull()
            if (ctx != null) {
                val internalWorkspace = File(ctx.filesDir, "zerocode/workspace")
                if (!internalWorkspace.exists()) {
                    internalWorkspace.mkdirs()
                }
                return internalWorkspace
            }
            // Reached only when no context is available at all, so no directory is created here.
            return File("/sdcard/zerocode/workspace")
        }

        // Migrate the old workspace into the newly created one
        try {
            // Runs only on the call that created the workspace. With overwrite false, a name clash
            // throws and stops the copy, and the exception is swallowed, so files copied before
            // the clash stay in place.
            if (oldWorkspace.exists() && oldWorkspace.isDirectory) {
                oldWorkspace.copyRecursively(workspace, false)
            }
        } catch (e: Throwable) {
            // best-effort migration; ignore failures
        }
        return workspace
    }
 
    /**
     * The workspace plus the whole external storage root; building it calls getWorkspaceDir, which
     * may create directories.
     */
    private fun allowedRoots(): List<File> = mutableListOf<File>().apply {
        add(getWorkspaceDir())
        add(Environment.getExternalStorageDirectory())
    }
 
    /**
     * App-private locations: the data directory and the parent of filesDir when a context is set,
     * plus two fixed paths under the app's package name.
     */
    private fun forbiddenRoots(): List<File> = buildList {
        appContext?.let { ctx ->
            ctx.dataDir?.let { add(it) }
            ctx.filesDir.parentFile?.let { add(it) }
        }
        add(File("/data/data/ch.fenvabex.zerocode"))
        add(File("/data/user/0/ch.fenvabex.zerocode"))
    }

    /**
     * Writes a README only when none exists, so edits to it survive later init calls; failures are
     * logged and not rethrown.
     */
    private fun ensureWorkspaceExists() {
        try {
            val ws = getWorkspaceDir()
            if (!ws.exists()) {
                ws.mkdirs()
            }
            val readme = File(ws, "README.md")
            if (!readme.exists()) {
                readme.writeText("# ZeroCode Android Workspace\nPath: /sdcard/zerocode/workspace\nSynchronized with FenvaBex Cloud-Workspace (/work).\n")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not initialize workspace directory", e)
        }
    }

    /**
     * Every public operation except a blank listFiles path resolves through here, with the
     * workspace as the base and the two root lists passed alongside. It is declared to throw
     * IOException, which each caller below catches and returns as a failed Result.
     */
    @Throws(IOException::class)
    public fun resolvePath(relativePathOrAbsolute: String): File {
        return confineToPath(relativePathOrAbsolute, getWorkspaceDir(), allowedRoots(), forbiddenRoots())
    }

    /**
     * Returns text only after four checks in order: existence, size cap, no NUL byte, strict
     * UTF-8. A missing file gives NoSuchFileException; other refusals give IOException.
     */
    public fun readFile(path: String): Result<String> {
        return try {
            val file = resolvePath(path)
            if (!file.exists()) {
                return Result.failure(NoSuchFileException(file, reason = "File does not exist: $path"))
            }
            // Example: a 300000-byte file exceeds 262144 and fails without being read.
            if (file.length() > MAX_READ_BYTES) {
                return Result.failure(
                    IOException("File too large to read (${file.length()} bytes, cap is ${MAX_READ_BYTES} bytes): $path")
                )
            }
            val bytes = file.readBytes()
            // Binary guard: a NUL byte in the (capped) read means it is not text; refuse it.
            if (bytes.contains(0)) {
                return Result.failure(
                    IOException("File looks binary (NUL byte found), refusing to read as text: $path")
                )
            }
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, so
            // invalid text is refused rather than silently altered.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            try {
                Result.success(decoder.decode(ByteBuffer.wrap(bytes)).toString())
            } catch (malformed: CharacterCodingException) {
                Result.failure(IOException("File is not valid UTF-8 text, refusing to read as text: $path"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed reading file: $path", e)
            Result.failure(e)
        }
    }

    /**
     * Creates missing parent directories, then replaces any existing content with the UTF-8 text;
     * success is always true, and failures come back as the caught exception.
     */
    public fun writeFile(path: String, content: String): Result<Boolean> {
        return try {
            val file = resolvePath(path)
            val parent = file.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            file.writeText(content, Charsets.UTF_8)
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed writing file: $path", e)
            Result.failure(e)
        }
    }

    public fun listFiles(path: String = ""): Result<List<FileItem>> {
        return try {
            // A blank path lists the workspace itself without going through resolvePath.
            val target = if (path.isBlank()) getWorkspaceDir() else resolvePath(path)
            if (!target.exists() || !target.isDirectory) {
                return Result.failure(IOException("Directory does not exist: $path"))
            }

            // A null listing from File.listFiles yields an empty list, and directories get size 0.
            // Sorting puts directories first, since false orders before true for !isDirectory,
            // then orders names case-insensitively: a directory B, a file a.txt and a file C.md
            // come out as B, a.txt, C.md.
            val items = target.listFiles()?.map { f ->
                FileItem(
                    name = f.name,
                    path = f.absolutePath,
                    isDirectory = f.isDirectory,
                    sizeBytes = if (f.isFile) f.length() else 0L,
                    lastModified = f.lastModified()
                )
            }?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()

            Result.success(items)
        } catch (e: Exception) {
            Log.e(TAG, "Failed listing directory: $path", e)
            Result.failure(e)
        }
    }

    /**
     * Removes one file or one empty directory. A missing path is success(false) rather than
     * failure; the root guards run before resolving and again on the resolved file.
     */
    public fun deleteFile(path: String): Result<Boolean> {
        return try {
            // Reject blank or workspace-root references up front, before resolving.
            val trimmed = path.trim()
            // Only these exact spellings are caught here, after trimming; other spellings reach
            // the comparison below.
            if (trimmed.isEmpty() || trimmed == "." || trimmed == "./" || trimmed == "/") {
                return Result.failure(IOException("Refusing to delete the workspace root"))
            }
            val file = resolvePath(path)
            // Canonical forms of the workspace and storage roots, compared by equality with the
            // resolved file.
            val ws = getWorkspaceDir().canonicalFile
            val storageRoot = Environment.getExternalStorageDirectory().canonicalFile
            // Also guard the resolved workspace root and storage root
            if (file == ws || file == storageRoot) {
                return Result.failure(IOException("Refusing to delete the workspace root or storage root"))
            }
            if (!file.exists()) {
                return Result.success(false)
            }
            // Recursive delete is refused: only empty directories or single files are removed.
            if (file.isDirectory && !(file.listFiles()?.isEmpty() ?: true)) {
                return Result.failure(IOException("Directory is not empty, refusing recursive delete: $path"))
            }
            // A directory whose listing is null counts as empty and is passed to delete; the
            // Boolean from delete is returned as is.
            Result.success(file.delete())
        } catch (e: Exception) {
            Log.e(TAG, "Failed deleting path: $path", e)
            Result.failure(e)
        }
    }

    public fun makeDirectory(path: String): Result<Boolean> {
        return try {
            val dir = resolvePath(path)
            // mkdirs returns false both when the directory already exists and when it cannot be
            // created, so success(false) does not distinguish the two.
            Result.success(dir.mkdirs())
        } catch (e: Exception) {
            Log.e(TAG, "Failed creating directory: $path", e)
            Result.failure(e)
        }
    }
}
