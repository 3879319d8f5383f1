package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so every use passes the same instance and no new lambda
 * is built on recomposition.
 */
internal object ComposableSingletonsConversationScreen {
    /**
     * The RowScope receiver lets these be passed directly to slots that lay out their content in a
     * Row.
     */
    internal val `lambda$_765574286`: @Composable RowScope.() -> Unit =
        {
            Text("Tilkynna vandamál")
        }

    internal val `lambda$1278031435`: @Composable RowScope.() -> Unit =
        {
            Text("Ég þarf hjálp")
        }

    internal val `lambda$958107425`: @Composable RowScope.() -> Unit =
        {
            Text("Reyna vistun aftur")
        }

    internal val `lambda$_42706529`: @Composable RowScope.() -> Unit =
        {
            Text("Stopp — ég segi þetta aftur")
        }

    internal val `lambda$_153313144`: @Composable RowScope.() -> Unit =
        {
            Text("Stöðva spilun")
        }

    internal val `lambda$352732356`: @Composable RowScope.() -> Unit =
        {
            Text("Þú · þín upptaka")
        }

    internal val `lambda$_390466821`: @Composable RowScope.() -> Unit =
        {
            Text("Ljúka samtali")
        }

    internal val `lambda$_619256772`: @Composable RowScope.() -> Unit =
        {
            Text("Til baka")
        }

    internal val `lambda$805181192`: @Composable RowScope.() -> Unit =
        {
            Text("Loka")
        }

    /**
     * No RowScope receiver here, so this fits slots that take a plain composable.
     */
    internal val `lambda$_1933266655`: @Composable () -> Unit =
        {
            Text("Rödd og hraði")
        }

    /**
     * Same text as an earlier label but a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val `lambda$1988709887`: @Composable RowScope.() -> Unit =
        {
            Text("Reyna vistun aftur")
        }

    internal val `lambda$58208061`: @Composable RowScope.() -> Unit =
        {
            Text("Fara án vistunar")
        }

    internal val `lambda$_1139685928`: @Composable () -> Unit =
        {
            Text("Vistun tókst ekki")
        }

    internal val `lambda$42546807`: @Composable () -> Unit =
        {
            Text("Niðurstaða þessarar lotu hefur ekki vistast. Eldri framvinda helst óbreytt.")
        }

    internal val `lambda$_1555571300`: @Composable RowScope.() -> Unit =
        {
            Text("Hlustaðu")
        }

    /**
     * Separate instance with the same text as the one above it.
     */
    internal val `lambda$60655369`: @Composable RowScope.() -> Unit =
        {
            Text("Hlustaðu")
        }

    internal val `lambda$1744864916`: @Composable RowScope.() -> Unit =
        {
            Text("Leyfa hljóðnema")
        }

    internal val `lambda$818767356`: @Composable RowScope.() -> Unit =
        {
            Text("Opna hljóðnemastillingar")
        }
}
