/*
 * Holds fixed Icelandic labels for the conversation screen as composable lambdas, each drawing one
 * Text. Most take a RowScope receiver so they can be passed directly as a Material 3 button's
 * content. The rest suit plain composable slots. Each lambda is an object property, so it is
 * created once and every caller gets the same instance on each recomposition.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConversationScreen {
    /**
     * The RowScope receiver matches the content parameter of Material 3 Button, OutlinedButton and
     * TextButton, which lay the Text out inside the button's row.
     */
    internal val reportProblemTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Tilkynna vandamál")
        }

    internal val requestHelpTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Ég þarf hjálp")
        }

    internal val retrySaveButton: @Composable RowScope.() -> Unit =
        {
            Text("Reyna vistun aftur")
        }

    internal val stopResponseButton: @Composable RowScope.() -> Unit =
        {
            Text("Stopp — ég segi þetta aftur")
        }

    internal val stopPlaybackButton: @Composable RowScope.() -> Unit =
        {
            Text("Stöðva spilun")
        }

    internal val yourRecordingOutlinedButton: @Composable RowScope.() -> Unit =
        {
            Text("Þú · þín upptaka")
        }

    internal val finishButton: @Composable RowScope.() -> Unit =
        {
            Text("Ljúka samtali")
        }

    internal val backTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Til baka")
        }

    internal val closeTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Loka")
        }

    /**
     * With no receiver, this fits a slot typed as a plain composable lambda, such as a dialog
     * title, but not a button's content.
     */
    internal val voiceAndSpeedText: @Composable () -> Unit =
        {
            Text("Rödd og hraði")
        }

    /**
     * Shows the same text as retrySaveButton but is a separate value, so rewording one leaves the
     * other unchanged.
     */
    internal val retrySaveTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Reyna vistun aftur")
        }

    internal val leaveWithoutSavingTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Fara án vistunar")
        }

    internal val saveFailedText: @Composable () -> Unit =
        {
            Text("Vistun tókst ekki")
        }

    internal val unsavedResultText: @Composable () -> Unit =
        {
            Text("Niðurstaða þessarar lotu hefur ekki vistast. Eldri framvinda helst óbreytt.")
        }

    internal val listenToSuggestionTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Hlustaðu")
        }

    /**
     * Same text as listenToSuggestionTextButton, kept separate so each can be reworded on its own.
     */
    internal val listenToMessageTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Hlustaðu")
        }

    internal val allowMicButton: @Composable RowScope.() -> Unit =
        {
            Text("Leyfa hljóðnema")
        }

    internal val openMicSettingsTextButton: @Composable RowScope.() -> Unit =
        {
            Text("Opna hljóðnemastillingar")
        }
}
