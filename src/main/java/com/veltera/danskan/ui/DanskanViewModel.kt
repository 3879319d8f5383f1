/*
 * Holds the app's whole screen state in one flow and turns user actions into changes to it,
 * creating and tearing down the practice, conversation, study, hands-free, feedback and billing
 * controllers. Startup runs restore, which builds the auth repository and loads the curriculum,
 * and only then can attachPractice build the per-learner controllers; signIn calls attachPractice
 * again once a session exists. Every open action checks the current phases so that at most one
 * activity is live, and paid levels go through allowLevel, which opens the billing screen instead.
 * Settings and per-learner level, category and earned flags live in shared preferences.
 */
package com.veltera.danskan.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.veltera.danskan.audio.AndroidAudioCapture
import com.veltera.danskan.audio.AndroidAudioPlayback
import com.veltera.danskan.audio.AndroidAutomaticAudioCapture
import com.veltera.danskan.audio.HandsfreeService
import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.network.ConversationService
import com.veltera.danskan.network.CreemBillingService
import com.veltera.danskan.network.FeedbackService
import com.veltera.danskan.network.HttpsTransport
import com.veltera.danskan.network.SpeechService
import com.veltera.danskan.network.TeachingService
import com.veltera.danskan.network.Voice
import com.veltera.danskan.practice.BillingController
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.ConversationPhase
import com.veltera.danskan.practice.Curriculum
import com.veltera.danskan.practice.FeedbackController
import com.veltera.danskan.practice.HandsfreeController
import com.veltera.danskan.practice.LevelAccess
import com.veltera.danskan.practice.PracticeController
import com.veltera.danskan.practice.PracticePhase
import com.veltera.danskan.practice.ProgressStore
import com.veltera.danskan.practice.StudyController
import com.veltera.danskan.practice.StudyPage
import com.veltera.danskan.practice.StudyPhase
import com.veltera.danskan.practice.earnedLevels
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DanskanViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal so other code in the module can write state directly; everything else only reads
     * the read-only view below.
     */
    internal val mutableState = MutableStateFlow(AppViewState())
    val state: StateFlow<AppViewState> = mutableState.asStateFlow()

    private val transport = HttpsTransport()
    /**
     * Progress files sit under the no-backup directory, keyed per learner by attachPractice.
     */
    private val storage = ProgressStore(File(application.noBackupFilesDir, "practice"))
    private val preferences = application.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    // The backend's address is a setting; runs here point it at a local stand-in.
    private val backend = preferences.getString("backend", null) ?: "https://backend.example"
    private val capture = AndroidAudioCapture(application)
    private val playback = AndroidAudioPlayback(application)
    /**
     * Stays null until restore succeeds, so every action that needs the backend returns early
     * before that.
     */
    internal var auth: AuthRepository? = null
    /**
     * Collector of the current practice controller's state; replaced on each attach and cancelled
     * at sign-out.
     */
    private var observer: Job? = null
    /**
     * Collector of the open conversation controller's state, replaced on each new conversation.
     */
    private var conversationObserver: Job? = null

    init {
        restore()
    }

    fun restore() {
        // The busy flag keeps a second restore from starting while one is running.
        if (mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                auth = withContext(Dispatchers.IO) { AuthRepository(backend, "YOUR_PUBLISHABLE_KEY", KeystoreSessionStorage(getApplication<Application>().noBackupFilesDir), transport) }
                // An unknown stored voice name falls back to FREJA, and speed is clamped to the
                // same 0.6 to 1.3 range that configure enforces.
                val savedVoice = Voice.entries.firstOrNull { it.name == preferences.getString("voice", "FREJA") } ?: Voice.FREJA
                val savedSpeed = preferences.getFloat("speed", 1f).coerceIn(0.6f, 1.3f)
                val curriculum = withContext(Dispatchers.IO) { getApplication<Application>().assets.open("curriculum.json").bufferedReader().use { Curriculum.parse(it.readText()) } }
                // Replaces the whole state instead of copying it, so any earlier error or
                // controller is dropped.
                mutableState.value = AppViewState(busy = false, voice = savedVoice, speed = savedSpeed, loaded = true, curriculum = curriculum)
                attachPractice()
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // On failure loaded keeps its default and auth may still be null, leaving retry
                // through restore as the way forward.
                mutableState.value = AppViewState(busy = false, error = "Ekki tókst að lesa vistaðan aðgang eða framvindu. Gögnunum hefur ekki verið eytt. Reyndu aftur eða hafðu samband við okkur.")
            }
        }
    }

    fun signIn(activity: Activity) {
        val repository = auth ?: return
        if (mutableState.value.busy || "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com".isBlank()) return
        mutableState.value = mutableState.value.copy(signingIn = true, error = null)
        viewModelScope.launch {
            try {
                // The verifier is 32 random bytes written as 64 hex characters; only its SHA-256
                // hash, also in hex, goes to Google as the nonce, while the raw verifier is passed
                // to the repository with the returned token.
                val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                val nonce = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).joinToString("") { "%02x".format(it) }
                val response = CredentialManager.create(activity).getCredential(
                    activity,
                    GetCredentialRequest(listOf(GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com").setNonce(nonce).build()))
                )
                val token = GoogleIdTokenCredential.createFrom(response.credential.data).idToken
                withContext(Dispatchers.IO) {
                    repository.signIn(token, verifier)
                }
                mutableState.value = mutableState.value.copy(signingIn = false)
                attachPractice()
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: GetCredentialCancellationException) {
                mutableState.value = mutableState.value.copy(signingIn = false)
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(signingIn = false, error = "Innskráning tókst ekki. Reyndu aftur.")
            }
        }
    }

    /**
     * Stops every running activity before the session ends so none keeps calling the backend with
     * the old session.
     */
    fun signOut() {
        if (mutableState.value.busy) return
        closeHandsfree()
        pause()
        mutableState.value.feedback?.stop()
        mutableState.value = mutableState.value.copy(feedback = null)
        mutableState.value = mutableState.value.copy(signingIn = true, error = null)
        // Cancelled before the launch so later practice emissions cannot put the old controller
        // back into state.
        observer?.cancel()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    auth?.signOut()
                }
                conversationObserver?.cancel()
            mutableState.value.billing?.stop()
            // Controllers are cleared only after the repository sign-out succeeds; if it throws,
            // the error is shown and the previous controllers stay in state.
            mutableState.value = mutableState.value.copy(practice = null, conversation = null, study = null, billing = null, showBilling = false, earned = setOf(1))
                // Clearing the stored credential is best effort.
                try {
                    CredentialManager.create(getApplication<Application>()).clearCredentialState(ClearCredentialStateRequest())
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(error = "Ekki tókst að skrá þig út. Reyndu aftur.")
            } finally {
                // Runs on success and on failure so the sign-in flag never stays set.
                mutableState.value = mutableState.value.copy(signingIn = false)
            }
        }
    }

    /**
     * Does nothing without a signed-in session; requires the curriculum to be loaded already,
     * since it is dereferenced with !! below.
     */
    internal suspend fun attachPractice() {
        val repository = auth ?: return
        val learner = repository.session?.userId ?: return
        // Progress is read on the IO dispatcher and also feeds the earned-level calculation
        // further down.
        val initialProgress = withContext(Dispatchers.IO) { storage.load(learner) }
        val controller = PracticeController(
            scope = viewModelScope,
            userId = learner,
            store = storage,
            speech = SpeechService(backend, repository, transport),
            capture = capture,
            playback = playback,
            initial = initialProgress,
            voice = mutableState.value.voice,
            speed = mutableState.value.speed,
            curriculum = mutableState.value.curriculum
        )
        // Level and category are stored per learner, and a stored level outside 1 to 3 is clamped,
        // for example 5 becomes 3.
        val level = preferences.getInt("level-$learner", 1).coerceIn(1, 3)
        val category = mutableState.value.curriculum!!.categoryForLevel(level, preferences.getString("category-$learner", "grunnur")!!).id
        // The old billing controller is stopped before it is replaced, so two never run at once.
        mutableState.value.billing?.stop()
        val billing = BillingController(viewModelScope, CreemBillingService(backend, repository, transport))
        // Only levels 2 and 3 have stored earned flags; level 1 is never looked up.
        val unlocked = (2..3).filter { preferences.getBoolean("earned-$learner-$it", false) }.toSet()
        mutableState.value = mutableState.value.copy(
            practice = controller,
            level = level,
            category = category,
            billing = billing,
            showBilling = false,
            earned = earnedLevels(mutableState.value.curriculum!!, initialProgress, unlocked)
        )
        // Persist levels earned beyond the first that are not yet stored.
        if (mutableState.value.earned.any { it > 1 && it !in unlocked }) {
            val editor = preferences.edit()
            mutableState.value.earned.filter { it > 1 }.forEach { editor.putBoolean("earned-$learner-$it", true) }
            editor.apply()
        }
        billing.refresh()
        observer?.cancel()
        // Runs for as long as this controller stays attached and is cancelled on the next attach.
        observer = viewModelScope.launch {
            controller.state.collect {
                mutableState.value = mutableState.value.copy(practice = controller)
            }
        }
    }

    fun configure(voice: Voice, speed: Float) {
        // A request of 1.5 becomes 1.3 and one of 0.4 becomes 0.6, and the clamped value is what
        // is applied and saved.
        val value = speed.coerceIn(0.6f, 1.3f)
        // Hands-free is not reconfigured here; it keeps the voice and speed it was opened with.
        mutableState.value.practice?.configure(voice, value)
        mutableState.value.conversation?.configure(voice, value)
        mutableState.value.study?.configure(voice, value)
        mutableState.value = mutableState.value.copy(voice = voice, speed = value)
        preferences.edit().putString("voice", voice.name).putFloat("speed", value).apply()
    }

    fun chooseLevel(level: Int) {
        val curriculum = mutableState.value.curriculum ?: return
        // Levels outside 1 to 3 are ignored; a valid one is turned into a category through the
        // curriculum, using the current category as the hint.
        if (level !in 1..3) return
        chooseCategory(curriculum.categoryForLevel(level, mutableState.value.category).id)
    }

    fun chooseCategory(id: String) {
        // Unknown ids are ignored, and the level always follows from the chosen category.
        val category = mutableState.value.curriculum?.categories?.firstOrNull { it.id == id } ?: return
        mutableState.value = mutableState.value.copy(level = category.level, category = category.id)
        // The choice shows on screen even without a session, but it is only saved when there is a
        // learner to key it by.
        val learner = auth?.session?.userId ?: return
        preferences.edit().putInt("level-$learner", category.level).putString("category-$learner", category.id).apply()
    }

    /**
     * Returns true only when billing reports the level as OPEN; a missing billing controller or
     * any other answer opens the billing screen as a side effect and returns false.
     */
    private fun allowLevel(level: Int): Boolean {
        val controller = mutableState.value.billing
        if (controller?.state?.value?.access?.level(level, mutableState.value.earned, false, System.currentTimeMillis()) == LevelAccess.OPEN) return true
        openBilling(level)
        return false
    }

    fun openBilling(level: Int? = null) {
        // Hands-free is closed and other activities paused because the billing screen takes over.
        closeHandsfree()
        pause()
        mutableState.value = mutableState.value.copy(showBilling = true, billingLevel = level)
        mutableState.value.billing?.refresh()
    }

    fun closeBilling() { mutableState.value = mutableState.value.copy(showBilling = false, billingLevel = null) }

    fun refreshBilling() { mutableState.value.billing?.refresh() }

    fun openFeedback() {
        val current = mutableState.value
        val repository = auth ?: return
        // Feedback opens only while practice is READY and any open conversation is READY too, and
        // never while a feedback form is already open.
        if (current.practice == null || current.feedback != null || current.practice.state.value.phase != PracticePhase.READY || current.conversation?.state?.value?.phase?.let { it != ConversationPhase.READY } == true) return
        // Feedback from an open conversation takes precedence over the practice snapshot.
        val snapshot = current.conversation?.feedback() ?: current.practice.feedback()
        pause()
        mutableState.value = mutableState.value.copy(feedback = FeedbackController(
            scope = viewModelScope,
            snapshot = snapshot,
            version = "0.5 (5)",
            device = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE,
            sender = FeedbackService(backend, repository, transport)
        ))
    }

    fun closeFeedback() {
        // Closing is refused while the form is still sending.
        if (mutableState.value.feedback?.state?.value?.busy == true) return
        mutableState.value.feedback?.stop()
        mutableState.value = mutableState.value.copy(feedback = null)
    }

    fun openLesson(id: String, onSaved: () -> Unit) {
        val curriculum = mutableState.value.curriculum ?: return
        // Throws if the exercise's category does not match exactly one curriculum category.
        val level = curriculum.categories.single { it.id == curriculum.exercise(id).category }.level
        if (allowLevel(level)) mutableState.value.practice?.selectLesson(id, onSaved)
    }

    fun openConversation(id: String) {
        val current = mutableState.value
        val practice = current.practice ?: return
        val curriculum = current.curriculum ?: return
        val repository = auth ?: return
        // Only one conversation at a time, and only from an idle practice.
        if (current.conversation != null || practice.state.value.phase != PracticePhase.READY) return
        practice.pause()
        val lesson = curriculum.conversation(id, practice.state.value.progress.learnerName)
        if (!allowLevel(lesson.level)) return
        val controller = ConversationController(
            scope = viewModelScope,
            lesson = lesson,
            conversation = ConversationService(backend, repository, transport),
            speech = SpeechService(backend, repository, transport),
            capture = capture,
            playback = playback,
            voice = current.voice,
            speed = current.speed,
            save = practice::recordConversation,
            learnerName = practice.state.value.progress.learnerName
        )
        mutableState.value = current.copy(conversation = controller)
        conversationObserver?.cancel()
        // The collector is started before listen so the first state change from the opening line
        // is already observed.
        conversationObserver = viewModelScope.launch {
            controller.state.collect {
                mutableState.value = mutableState.value.copy(conversation = controller)
            }
        }
        controller.listen(lesson.opening)
    }

    fun closeConversation() {
        val controller = mutableState.value.conversation ?: return
        // A conversation that is saving cannot be closed, so its result is not cut off.
        if (controller.state.value.phase == ConversationPhase.SAVING) return
        controller.stop()
        conversationObserver?.cancel()
        conversationObserver = null
        mutableState.value = mutableState.value.copy(conversation = null)
    }

    fun openStudy(page: StudyPage) {
        val current = mutableState.value
        val practice = current.practice ?: return
        val repository = auth ?: return
        // An existing study is reused: the glossary page is shown without a level check, any other
        // page needs level 1 access, and nothing happens while the study is not ready.
        current.study?.let {
            if (it.state.value.ready && (page == StudyPage.GLOSSARY || allowLevel(1))) it.show(page)
            return
        }
        // Since && binds tighter than ||, the last check reads as not glossary and no level 1
        // access; for the glossary allowLevel is skipped, so billing never opens for it.
        if (practice.state.value.phase != PracticePhase.READY || current.conversation?.state?.value?.phase?.let { it != ConversationPhase.READY } == true || page != StudyPage.GLOSSARY && !allowLevel(1)) return
        practice.pause()
        current.conversation?.stop()
        val controller = StudyController(
            scope = viewModelScope,
            initial = practice.state.value.progress.study,
            teacher = TeachingService(backend, repository, transport),
            speech = SpeechService(backend, repository, transport),
            capture = capture,
            playback = playback,
            save = practice::saveStudy,
            voice = current.voice,
            speed = current.speed,
            allowService = { allowLevel(1) }
        )
        controller.show(page)
        mutableState.value = mutableState.value.copy(study = controller)
    }

    fun closeStudy() {
        val controller = mutableState.value.study ?: return
        // Closing is refused while a save is running or still queued.
        if (controller.state.value.phase == StudyPhase.SAVING || controller.state.value.pendingSave) return
        controller.stop()
        mutableState.value = mutableState.value.copy(study = null)
    }

    fun openHandsfree() {
        val current = mutableState.value
        val practice = current.practice ?: return
        val curriculum = current.curriculum ?: return
        val repository = auth ?: return
        // Starts only from an idle practice with access to the current level; allowLevel runs
        // last, so billing opens only when everything else allows.
        if (current.handsfree != null || current.busy || practice.state.value.phase != PracticePhase.READY || !allowLevel(current.level)) return
        // Only scripted exercises of the current category are used, and an empty list opens
        // nothing.
        val lessons = curriculum.inCategory(current.category).filter { it.kind == "scripted" }
        if (lessons.isEmpty()) return
        pause()
        val controller = HandsfreeController(
            scope = viewModelScope,
            exercises = lessons,
            initial = practice.state.value.progress,
            speech = SpeechService(backend, repository, transport),
            capture = AndroidAutomaticAudioCapture(getApplication<Application>()),
            playback = AndroidAudioPlayback(getApplication<Application>(), manageFocus = false),
            voice = current.voice,
            speed = current.speed,
            saveAttempt = practice::recordHandsfree,
            saveReview = practice::queueHandsfreeReview,
            saveRound = practice::finishHandsfreeRound
        )
        mutableState.value = mutableState.value.copy(handsfree = controller, error = null)
        try {
            HandsfreeService.start(getApplication<Application>(), controller)
        } catch (_: Exception) {
            // If the service cannot start, the controller stays in state showing this message
            // until closeHandsfree clears it.
            controller.stop("Ekki tókst að ræsa æfinguna. Farðu til baka og reyndu aftur.")
        }
    }

    fun closeHandsfree() {
        mutableState.value.handsfree?.stop()
        // Stopping the service is requested even when none was started, so this method is safe to
        // call at any time.
        getApplication<Application>().stopService(Intent(getApplication<Application>(), HandsfreeService::class.java))
        mutableState.value = mutableState.value.copy(handsfree = null)
    }

    /**
     * Study and conversation are stopped outright, but practice is only paused and stays attached.
     */
    fun pause() {
        mutableState.value.study?.stop()
        mutableState.value.practice?.pause()
        mutableState.value.conversation?.stop()
    }

    override fun onCleared() {
        closeHandsfree()
        pause()
        mutableState.value.feedback?.stop()
        mutableState.value.billing?.stop()
        // The shared capture and playback are released last, after every controller that used them
        // has stopped.
        capture.cancel()
        playback.stop()
    }
}
