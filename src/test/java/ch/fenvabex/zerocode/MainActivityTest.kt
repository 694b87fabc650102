/*
 * Robolectric Compose tests of MainActivity. They cover the start screen and its settings request,
 * the volume-key killswitch, the combo tracker alone, and the model picker and skills dialogs. A
 * MockWebServer serves as the gateway. The rule chain withdraws all-files access before the
 * compose rule starts the activity. useGateway queues answers and writes the server URL and a
 * token into the prefs file SetupManager reads. The server answers queued responses in request
 * order, so each test's answers must follow the order in which the UI calls. After each test the
 * killswitch is reset and the server shut down.
 */
package ch.fenvabex.zerocode

import android.content.Context
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ch.fenvabex.zerocode.core.EmergencyComboTracker
import ch.fenvabex.zerocode.core.EmergencyKillswitch
import ch.fenvabex.zerocode.core.FileOperator
import ch.fenvabex.zerocode.ui.FloatingChatService
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<ZeroCodeApp>()
    // Effects resume on the main thread, as on a device, not on the thread that ran their IO.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val gateway = MockWebServer()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                setAllFilesAccess(false)
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() {
        EmergencyKillswitch.reset()
        gateway.shutdown()
    }

    /**
     * commit writes synchronously, so the first request already sees the gateway. The URL from
     * url("/") ends in a slash.
     */
    private fun useGateway(vararg answers: MockResponse) {
        answers.forEach(gateway::enqueue)
        app.getSharedPreferences("zerocode_setup", Context.MODE_PRIVATE).edit()
            .putString("gateway", gateway.url("/").toString()).putString("auth_token", "secret").commit()
    }

    /**
     * waitForIdle inside each poll lets recomposition and effects run before the condition is
     * checked; it gives up after 5000 ms.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * With shown = false it waits for every matching node to be gone.
     */
    private fun waitFor(matcher: SemanticsMatcher, shown: Boolean = true) =
        waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun json(body: String) = MockResponse().setBody(body)

    /**
     * Sends the event straight through dispatchKeyEvent, with no repeat count.
     */
    private fun key(action: Int, code: Int) = compose.activity.dispatchKeyEvent(KeyEvent(action, code))

    @Test
    fun startShowsModelButtonsAndAsksForAllFilesAccess() {
        compose.onNodeWithText("fenvabex:free").assertExists()
        compose.onNodeWithText("Change model").assertExists()
        compose.onNodeWithText("Skills").assertExists()
        assertTrue(File(FileOperator.getWorkspaceDir(), "README.md").readText().startsWith("# ZeroCode Android Workspace"))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:ch.fenvabex.zerocode", settings.dataString)
    }

    @Test
    fun volumeUpAndDownStopEverythingAndResetClearsIt() {
        val service = Robolectric.buildService(FloatingChatService::class.java).create().get()
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(EmergencyKillswitch.isActive)
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(EmergencyKillswitch.isActive)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        compose.waitForIdle()
        assertEquals("Zerocode: Emergency Stop aktiviert.", ShadowToast.getTextOfLatestToast())

        waitFor(hasText("Reset"))
        compose.onNodeWithText("Reset").performClick()
        assertFalse(EmergencyKillswitch.isActive)
        compose.onNodeWithText("Emergency Stop active").assertDoesNotExist()
        // No key-up is sent, so this reversed combo counts only if Reset leaves the tracker with
        // no keys held.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(EmergencyKillswitch.isActive)
        waitFor(hasText("Emergency Stop active"))
    }

    @Test
    fun comboTrackerReportsOnlyTheMomentBothVolumeKeysAreHeld() {
        val tracker = EmergencyComboTracker()
        fun press(action: Int, code: Int) = tracker.onKeyEvent(KeyEvent(action, code))
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // A key repeat while both are held is no new combo; releasing one and pressing it again is.
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        tracker.reset()
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
    }

    @Test
    fun modelPickerListsGatewayModelsSearchesAndSelects() {
        val models = json("""{"models": [
            {"id": "anthropic/claude-test", "name": "Claude Test", "tier": "Pro", "prompt_price": 0.000003, "completion_price": 0.000015, "supports_tools": true},
            {"id": "meta/llama-free", "name": "Llama Free", "prompt_price": 0, "completion_price": 0},
            {"id": "img/painter", "name": "Painter", "output_modalities": ["image"]}]}""")
        useGateway(models, models)
        compose.onNodeWithText("Change model").performClick()
        waitFor(hasText("Claude Test"))
        // takeRequest returns the first recorded request, the models fetch, which must carry the
        // stored token as a bearer header.
        assertEquals("Bearer secret", gateway.takeRequest().getHeader("Authorization"))
        compose.onNodeWithText("anthropic · $3.00/M · $15.00/M · Pro").assertExists()
        compose.onNodeWithText("meta · free · free · ohne Werkzeuge").assertExists()
        compose.onNodeWithText("Painter").assertDoesNotExist()

        // Typing "pro" hides Llama Free but keeps Claude Test. After the choice, the screen shows
        // the model's id, not its name.
        compose.onNode(hasSetTextAction()).performTextInput("pro")
        compose.onNodeWithText("Llama Free").assertDoesNotExist()
        compose.onNodeWithText("Claude Test").performClick()
        compose.onNodeWithText("anthropic/claude-test").assertExists()

        compose.onNodeWithText("Change model").performClick()
        waitFor(hasText("✓ Claude Test"))
        // The custom row appears for an id not in the list and selects exactly the typed text.
        compose.onNode(hasSetTextAction()).performTextReplacement("my/own-model")
        compose.onNodeWithText("Use custom model: my/own-model").performClick()
        compose.onNodeWithText("my/own-model").assertExists()
    }

    @Test
    fun modelPickerKeepsTheDefaultWithoutAWorkingGateway() {
        compose.onNodeWithText("Change model").performClick()
        compose.onNodeWithText("✓ Auto (Free)").assertExists()
        compose.onNodeWithText("Close").performClick()
        waitFor(isDialog(), shown = false)

        useGateway(MockResponse().setResponseCode(500).setBody("""{"models": [{"id": "x/y"}]}"""))
        compose.onNodeWithText("Change model").performClick()
        waitFor { gateway.requestCount == 1 }
        assertEquals("/api/models", gateway.takeRequest().path)
        waitFor(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), shown = false)
        compose.onNodeWithText("✓ Auto (Free)").assertExists()
    }

    @Test
    fun skillsAreListedAndASwitchHoldsWhenOpenedAgain() {
        useGateway(
            json("""{"skills": [{"id": "web", "name": "Web search", "enabled": false}]}"""),
            MockResponse(),
            json("""[{"id": "web", "name": "Web search", "enabled": true}]""")
        )
        compose.onNodeWithText("Skills").performClick()
        waitFor(hasText("Web search"))
        compose.onNode(isToggleable()).assertIsOff().performClick()
        // Waiting for two requests makes sure the POST was sent before both are taken. No chat is
        // given, so chat_id is null.
        waitFor { gateway.requestCount == 2 }
        assertEquals("/api/skills", gateway.takeRequest().path)
        val post = gateway.takeRequest()
        assertEquals("POST /api/skills/web", "${post.method} ${post.path}")
        assertEquals("""{"enabled":true,"chat_id":null}""", post.body.readUtf8())

        compose.onNodeWithText("Close").performClick()
        waitFor(isDialog(), shown = false)
        compose.onNodeWithText("Skills").performClick()
        waitFor(isToggleable() and isOn())
    }

    @Test
    fun skillsStayEmptyWhenTheGatewayFails() {
        useGateway(MockResponse().setResponseCode(500).setBody("""{"skills": [{"id": "web", "name": "Web search"}]}"""))
        compose.onNodeWithText("Skills").performClick()
        waitFor(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), shown = false)
        assertEquals(1, gateway.requestCount)
        compose.onNodeWithText("Web search").assertDoesNotExist()
    }
}
