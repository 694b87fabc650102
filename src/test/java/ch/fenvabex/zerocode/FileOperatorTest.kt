/*
 * Robolectric tests of FileOperator's workspace and file calls, run against the app instance.
 * Before each test, setAllFilesAccess(false) withdraws all-files access and adds shared storage,
 * so the workspace starts in the app's files dir. Results are checked through Result: getOrThrow
 * for success and failure for the error message. Messages are matched by prefix or substring, so
 * rewording FileOperator's errors breaks these tests.
 */
package ch.fenvabex.zerocode

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import ch.fenvabex.zerocode.core.FileOperator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileOperatorTest {
    private val app = ApplicationProvider.getApplicationContext<ZeroCodeApp>()

    @Before
    fun device() = setAllFilesAccess(false)

    /**
     * Both !! throw if the result succeeded or its exception has no message, which fails the test.
     */
    private fun failure(result: Result<*>): String = result.exceptionOrNull()!!.message!!

    @Test
    fun workspaceMovesToSharedStorageWithAllFilesAccessAndTakesTheOldOne() {
        val storage = Environment.getExternalStorageDirectory()
        File(storage, "ZeroCodeWorkspace").mkdirs()
        File(storage, "ZeroCodeWorkspace/notes.txt").writeText("old")
        assertEquals(File(app.filesDir, "zerocode/workspace"), FileOperator.getWorkspaceDir())

        setAllFilesAccess(true)
        assertTrue(FileOperator.hasAllFilesAccess())
        assertEquals(File(storage, "zerocode/workspace"), FileOperator.getWorkspaceDir())
        assertEquals("old", FileOperator.readFile("notes.txt").getOrThrow())
    }

    @Test
    fun withoutThePerAppScreenTheGenericAllFilesScreenOpens() {
        val generic = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        val settings = ActivityInfo().apply { packageName = "com.android.settings"; name = "AllFilesAccess" }
        shadowOf(app.packageManager).addResolveInfoForIntent(generic, ResolveInfo().apply { activityInfo = settings })
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(generic.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun readFileGivesTextAndRefusesWhatIsNoText() {
        assertTrue(FileOperator.writeFile("new/dir/a.txt", "grüezi").getOrThrow())
        assertEquals("grüezi", FileOperator.readFile("new/dir/a.txt").getOrThrow())
        val workspace = FileOperator.getWorkspaceDir()
        File(workspace, "cap.txt").writeBytes(ByteArray(256 * 1024) { 'a'.code.toByte() })
        assertEquals(256 * 1024, FileOperator.readFile("cap.txt").getOrThrow().length)
        File(workspace, "big.txt").writeBytes(ByteArray(256 * 1024 + 1) { 'a'.code.toByte() })
        File(workspace, "nul.txt").writeBytes(byteArrayOf(65, 0, 66))
        File(workspace, "latin1.txt").writeBytes(byteArrayOf(0x47, 0xE4.toByte()))
        assertTrue(failure(FileOperator.readFile("missing.txt")).contains("File does not exist"))
        assertTrue(failure(FileOperator.readFile("big.txt")).startsWith("File too large"))
        assertTrue(failure(FileOperator.readFile("nul.txt")).contains("NUL byte"))
        assertTrue(failure(FileOperator.readFile("latin1.txt")).contains("not valid UTF-8"))
    }

    @Test
    fun listFilesPutsFoldersFirstThenNamesIgnoringCase() {
        FileOperator.writeFile("list/b.txt", "")
        FileOperator.writeFile("list/A.txt", "")
        assertTrue(FileOperator.makeDirectory("list/z").getOrThrow())
        assertEquals(listOf("z", "A.txt", "b.txt"), FileOperator.listFiles("list").getOrThrow().map { it.name })
    }

    @Test
    fun deleteFileRemovesOnlyFilesAndEmptyFolders() {
        FileOperator.writeFile("del/keep.txt", "")
        FileOperator.writeFile("del/gone.txt", "")
        assertTrue(FileOperator.deleteFile("del/gone.txt").getOrThrow())
        assertFalse(FileOperator.deleteFile("del/gone.txt").getOrThrow())
        assertTrue(failure(FileOperator.deleteFile("del")).startsWith("Directory is not empty"))
        assertTrue(failure(FileOperator.deleteFile(".")).startsWith("Refusing to delete the workspace root"))
        assertTrue(failure(FileOperator.deleteFile("del/..")).startsWith("Refusing to delete the workspace root"))
    }

    @Test
    fun pathsLeavingTheWorkspaceAreRefusedOutsideSharedStorage() {
        val private = File(app.filesDir, "secret.txt")
        assertTrue(failure(FileOperator.writeFile("../../secret.txt", "x")).contains("private data"))
        assertTrue(failure(FileOperator.writeFile(private.absolutePath, "x")).contains("private data"))
        assertFalse(private.exists())
        assertTrue(failure(FileOperator.readFile("/etc/hostname")).contains("outside"))
        val shared = File(Environment.getExternalStorageDirectory(), "Download/ok.txt")
        assertTrue(FileOperator.writeFile(shared.absolutePath, "ok").getOrThrow())
    }
}
