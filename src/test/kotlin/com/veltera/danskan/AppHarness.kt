package com.veltera.danskan

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veltera.danskan.ui.DanskanViewModel
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import stubs.BackendStub
import stubs.GoogleSignInStub
import stubs.KeystoreStub

/**
 * Runs the app as Android would under Robolectric: MainActivity against the stand-ins in stubs/,
 * with the backend setting pointed at the local stand-in. A tall screen keeps every control in view
 * (at 360dp wide, a text field in a dialog never settles under Robolectric).
 */
@Config(qualifiers = "w320dp-h1400dp")
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val backend = BackendStub()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    val model: DanskanViewModel
        get() {
            var found: DanskanViewModel? = null
            scenario.onActivity { found = ViewModelProvider(it)[DanskanViewModel::class.java] }
            return found!!
        }

    @Before
    fun standIns() {
        // A device has one Application per process; Robolectric makes one per test, so the view
        // model factory that androidx keeps statically is dropped with the last test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        KeystoreStub.install()
        // Robolectric's credential service never answers, as on a device without one.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        GoogleSignInStub.account = "nemandi@example.com"
        GoogleSignInStub.dismiss = false
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("backend", backend.url).commit()
    }

    @After
    fun stopBackend() {
        if (::scenario.isInitialized) scenario.close()
        backend.close()
    }

    /** Starts the app and waits until restoring has ended, and a signed-in learner's access is known. */
    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle { model.state.value.let { !it.busy && (it.practice == null || it.billing!!.state.value.access != null) } }
    }

    fun restart() {
        scenario.close()
        start()
    }

    fun signIn() {
        start()
        model.state.value.let { if (it.practice != null) return }
        scenario.onActivity { model.signIn(it) }
        settle { model.state.value.billing?.state?.value?.access != null }
    }

    /** Billing answers paid from here on: a live base subscription, and [courses] bought. */
    fun paid(vararg courses: Int) {
        backend.billingAccess = {
            JSONObject().put("ownedCourses", JSONArray(courses.toList())).put("customerIds", JSONArray(listOf("cust_test1")))
                .put("environment", "live").put("basePaidUntil", Instant.now().plus(30, ChronoUnit.DAYS).toString())
                .put("previewAccess", false).put("checkoutEnabled", true)
        }
    }

    /** Lets the main looper's clock run, and background work finish, until [done]. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        compose.waitForIdle()
    }

    /** Holds the record button while the microphone hears [samples], then lets go. */
    fun record(samples: ShortArray, button: String = "Haltu inni og talaðu") {
        microphone(samples)
        compose.onNodeWithText(button).performTouchInput { down(center) }
        compose.waitForIdle()
        compose.onNodeWithText("Slepptu þegar þú hefur lokið").performTouchInput { up() }
    }

    /** The microphone hears [samples] once, then nothing more ([thenSilence]: silence instead). */
    fun microphone(samples: ShortArray, thenSilence: Boolean = false) {
        ShadowAudioRecord.setSource(
            object : ShadowAudioRecord.AudioRecordSource {
                var position = 0
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    val count = minOf(sizeInShorts, samples.size - position)
                    samples.copyInto(audioData, offsetInShorts, position, position + count)
                    position += count
                    return if (count == 0 && thenSilence) sizeInShorts.also { audioData.fill(0, offsetInShorts, offsetInShorts + it) } else count
                }
            },
        )
    }

    /** A loud tone, [loud] tenths of a second at a time, with quiet stretches where false. */
    fun speech(vararg loud: Boolean): ShortArray = ShortArray(loud.size * 1_600) { i ->
        if (loud[i / 1_600]) (if (i / 20 % 2 == 0) 6_000 else -6_000).toShort() else 0
    }
}
