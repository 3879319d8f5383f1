/*
 * Renders the billing page from a BillingViewState and sends checkout, refresh and portal actions
 * to a BillingController. Checkout and portal calls receive openUrl, so the controller can hand
 * back a URL that this screen opens in a browser. Three flags are derived from state.access:
 * whether the subscription is paid, whether checkout can run, and whether the environment is live.
 * The base subscription card shows either the paid-until date or a checkout button, and the course
 * cards for levels 2 and 3 also require a paid base subscription. While state.busy is set, every
 * action button except the back buttons is disabled.
 */
package com.veltera.danskan.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltera.danskan.practice.BillingController
import com.veltera.danskan.practice.BillingViewState
import com.veltera.danskan.practice.LevelAccess
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun BillingScreen(
    state: BillingViewState,
    controller: BillingController,
    earned: Set<Int>,
    requestedLevel: Int?,
    back: () -> Unit,
) {
    val context = LocalContext.current
    // Holds browser launch failures only, separate from state.error, which comes from the
    // controller. It is remembered across recompositions and never reset here, so once set it
    // stays shown.
    val error = remember { mutableStateOf<String?>(null) }

    // Catching Exception covers the case where no app can handle the URI, such as a missing
    // browser or mail client, so a failed launch shows a message instead of crashing.
    val openUrl: (String) -> Unit = { url ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            error.value = "Ekki tókst að opna vafrann. Reyndu aftur."
        }
    }

    val access = state.access
    // While access is still null, the user counts as unpaid, because the comparison with true
    // turns a null Boolean into false. The current time is read again on every recomposition.
    val hasPaid = access?.hasPaidSubscription(false, System.currentTimeMillis()) == true
    // For example, with environment "test" and checkoutEnabled true, canCheckout is false, so the
    // buttons stay visible but disabled while the test banner appears.
    val checkoutAvailable = access?.checkoutEnabled == true && !state.busy
    val livePaymentsEnabled = access?.environment == "live"
    val canCheckout = checkoutAvailable && livePaymentsEnabled

    // Routes the system back gesture to the same callback as the top back button.
    BackHandler(onBack = back)
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(onClick = back) { Text("Til baka") }
        Text("Áskrift og námskeið", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        if (access?.environment == "test") Text("Prófunarhamur · Engin raunveruleg greiðsla", color = MaterialTheme.colorScheme.primary)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A message appears only when a level was requested. If access is null, the safe call
        // yields null and the else branch text is shown.
        requestedLevel?.let { level ->
            Text(when (access?.level(level, earned, false, System.currentTimeMillis())) {
                LevelAccess.NEED_SUBSCRIPTION -> "Þú þarft virka grunnáskrift til að nota talæfingarnar."
                LevelAccess.NEED_PURCHASE -> "Stig $level er sérstakt viðbótarnámskeið."
                LevelAccess.NEED_PROGRESS -> "Náðu 80% í stiginu á undan til að opna stig $level. Kaupin þín haldast skráð á meðan."
                else -> "Hér sérðu aðganginn þinn og getur endurnýjað stöðuna eftir kaup."
            })
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Grunnáskrift", style = MaterialTheme.typography.titleLarge)
                Text("36 € á mánuði · skattur innifalinn", fontWeight = FontWeight.SemiBold)
                Text("Grunnnámskeið, talæfingar og aðgangur að námsverkfærunum. Áskriftin endurnýjast mánaðarlega þar til henni er sagt upp.")
                // hasPaid can only be true when access is non-null, so the !! on access holds
                // here. The date comes from basePaidUntil in epoch millis, shown in the device
                // time zone as dd.MM.yyyy.
                if (hasPaid) {
                    val prefix = if (access!!.environment == "test") "Prófunaráskrift staðfest til " else "Greitt til "
                    Text(prefix + DateTimeFormatter.ofPattern("dd.MM.yyyy").format(Instant.ofEpochMilli(access.basePaidUntil!!).atZone(ZoneId.systemDefault())) + ".")
                }
                else Button({ controller.checkout("base", openUrl) }, enabled = canCheckout) { Text("Greiða áskrift") }
                Text("Þú getur sagt upp hvenær sem er og heldur aðgangi út greitt tímabil.", style = MaterialTheme.typography.bodySmall)
            }
        }

        (2..3).forEach { level ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Viðbótarnámskeið · Stig $level", style = MaterialTheme.typography.titleLarge)
                    Text("7,20 € · einskiptiskaup · skattur innifalinn", fontWeight = FontWeight.SemiBold)
                    Text("Virk grunnáskrift er nauðsynleg. Námsstigið opnast við 80% framvindu í stiginu á undan.")
                    // An owned course shows whether its level is in earned instead of a buy
                    // button. Product ids "course2" and "course3" are built from the level number.
                    if (access?.ownedCourses?.contains(level) == true) {
                        val suffix = if (earned.contains(level)) "Keypt · Framvinduskilyrði uppfyllt" else "Keypt · Bíður eftir námsframvindu"
                        Text(suffix)
                    } else {
                        // The extra hasPaid condition keeps course purchases disabled without a
                        // base subscription, even when canCheckout is true.
                        Button({ controller.checkout("course$level", openUrl) }, enabled = canCheckout && hasPaid) { Text("Kaupa stig $level") }
                    }
                }
            }
        }

        Text("Notaðu sama netfang við greiðslu og við Google-innskráninguna í Danskan. Eftir greiðslu kemurðu aftur hingað og endurnýjar aðgangsstöðuna.")
        // Shown only when access has loaded and checkoutEnabled is explicitly false. A null access
        // shows nothing.
        if (access?.checkoutEnabled == false) Text("Kaup verða opnuð þegar lokaúttekt greiðslutengingarinnar lýkur.")
        // Refresh is blocked only while busy, not by environment or checkout flags.
        OutlinedButton(onClick = controller::refresh, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Endurnýja aðgangsstöðuna") }
        // One portal button per customer id. The labels are numbered index + 1 only when there are
        // two or more ids, so two ids give labels ending in 1 and 2.
        access?.customerIds?.forEachIndexed { index, customerId ->
            OutlinedButton(onClick = { controller.portal(customerId, openUrl) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                Text(if ((access?.customerIds?.size ?: 0) > 1) "Stjórna áskrift ${index + 1}" else "Stjórna áskrift")
            }
        }
        // The mail link goes through openUrl, so a failed launch shows the same local error.
        TextButton(onClick = { openUrl("mailto:hello@company.example") }) { Text("Áskrift hafði verið stofnuð en staðfesting vantar? Hafðu samband") }
    }
}
