/*
 * Two composables drive hands-free listen-and-repeat practice. HandsfreeStart shows an intro card
 * and calls start only once the RECORD_AUDIO permission is held, asking for it first when needed.
 * HandsfreeScreen draws the controller's state flow: the phase label, the current line in Danish
 * and Icelandic, the latest score and one chip per word coloured by whether it passed. The screen
 * only reads that state and calls controller.stop or close. All phase changes come from the
 * controller.
 */
package com.veltera.danskan.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltera.danskan.practice.HandsfreeController
import com.veltera.danskan.practice.HandsfreePhase
import com.veltera.danskan.practice.SentenceScoring
import com.veltera.danskan.practice.passed
import kotlin.math.roundToInt

@Composable
fun HandsfreeStart(title: String, enabled: Boolean, start: () -> Unit) {
    val context = LocalContext.current
    // Stays false until a permission request is refused. It is set back to false when a later
    // request is granted, so the error text at the bottom of the card disappears again.
    val permissionDenied = remember { mutableStateOf(false) }
    // The launcher's callback runs only after the system permission dialog returns. A grant
    // continues straight into start, so the user does not have to tap the button a second time.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied.value = !granted
        if (granted) start()
    }
    // Keyed on context, start and the launcher, so the click handler is rebuilt whenever any of
    // them changes and always calls the current start. When the permission is already granted it
    // skips the dialog entirely.
    val request = remember(context, start, permission) {
        {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
            else permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Handfrjálst · $title", style = MaterialTheme.typography.titleMedium)
            Text("Hlustaðu og endurtaktu án þess að halda hnappi inni. Hver æfing fer tvo hringi, síðan sú næsta. Flokkurinn endurtekur sig þar til þú stöðvar.", style = MaterialTheme.typography.bodyMedium)
            Text("Hljóðneminn opnast sjálfkrafa þegar komið er að þér og upptakan fer í framburðarmat. Þú getur stöðvað í appinu eða á læstum skjá.", style = MaterialTheme.typography.bodySmall)
            Button(onClick = request, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Hlusta og endurtaka") }
            if (permissionDenied.value) Text("Leyfðu hljóðnemann í stillingum símans til að nota handfrjálsa æfingu.", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
fun HandsfreeScreen(controller: HandsfreeController, close: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the screen's lifecycle is below STARTED
    // and resumes with the latest value afterwards.
    val state by controller.state.collectAsStateWithLifecycle()
    // The system back gesture leaves through close, the same as the text button. It does not call
    // controller.stop itself.
    BackHandler(onBack = close)
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = close) { Text("← Til baka") }
        Text("Handfrjálst", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        // Speed is shown as a rounded percentage, for example 0.85 gives "85%".
        Text("${controller.voice.displayName} · ${(controller.speed * 100).roundToInt()}%")
        state.exercise?.let { Text(it.title, style = MaterialTheme.typography.titleLarge) }
        // Round 0 hides the progress line. An attempt of 0 drops the attempt part, leaving only
        // the round text.
        if (state.round > 0) {
            val attempt = if (state.attempt > 0) " · Tilraun ${state.attempt} af 3" else ""
            Text("Umferð ${state.round} af 2$attempt")
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The when has no else branch, so adding a HandsfreePhase value will not compile
                // until it gets a label here.
                val phase = when (state.phase) {
                    HandsfreePhase.READY -> "Undirbý æfingu…"
                    HandsfreePhase.PLAYING -> "Hlustaðu"
                    HandsfreePhase.LISTENING -> "Þú mátt tala núna"
                    HandsfreePhase.ASSESSING -> "Met framburð…"
                    HandsfreePhase.SAVING -> "Vista niðurstöðu…"
                    HandsfreePhase.STOPPED -> "Æfingin er stöðvuð"
                }
                Text(phase, style = MaterialTheme.typography.titleMedium)
                state.line?.let {
                    Text(it.danish, style = MaterialTheme.typography.headlineMedium)
                    Text(it.icelandic, style = MaterialTheme.typography.bodyLarge)
                }
                state.message?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                // The score is rounded for display, for example 72.6 shows as 73. Pass or fail
                // comes from state.passed, not from the score shown.
                state.score?.let {
                    val result = if (state.passed) "Línan náðist" else "Þarf meiri æfingu"
                    Text("Síðasta mat: ${it.roundToInt()} / 100 · $result")
                }
                // When state.line is null, scoring is null and every word is treated as scored.
                val scoring = state.line?.let { SentenceScoring(it.danish) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    state.words.forEach { word ->
                        val containerColor = if ((scoring == null || !scoring.isUnscored(word.text)) && !word.passed) {
                            MaterialTheme.colorScheme.errorContainer
                        } else {
                            MaterialTheme.colorScheme.secondaryContainer
                        }
                        Surface(shape = MaterialTheme.shapes.small, color = containerColor) {
                            Text(word.text, modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.phase != HandsfreePhase.STOPPED) {
            // Remembered per controller, so the click lambda stays the same object across
            // recompositions.
            val stop = remember(controller) { { controller.stop() } }
            Button(onClick = stop, modifier = Modifier.fillMaxWidth()) { Text("Stöðva handfrjálst") }
            Text("Hlustun hættir sjálfkrafa ef ekkert heyrist tvisvar í röð. Eftir þrjár tilraunir fer erfið lína í Endurtekningu.", style = MaterialTheme.typography.bodySmall)
        } else {
            Button(onClick = close, modifier = Modifier.fillMaxWidth()) { Text("Loka") }
        }
    }
}
