package com.veltera.danskan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when the object loads, and the same instance is passed on every
 * recomposition, so the slots receiving it see an unchanged argument. The RowScope receiver
 * matches Material 3 button content slots.
 */
internal object ComposableSingletonsDanskanApp {
  val retryButtonText: @Composable RowScope.() -> Unit = { Text(text = "Reyna aftur") }

  val privacyTextButton: @Composable RowScope.() -> Unit = { Text(text = "Persónuvernd")
      }

  val purchaseTextButton: @Composable RowScope.() -> Unit = { Text(text = "Kaup og notkun")
      }

  val settingsTextButton: @Composable RowScope.() -> Unit = { Text(text = "Stillingar") }

  val glossaryOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Glósubók") }

  /**
   * The Column stacks the title over the subtitle. Placed directly in the button's Row, they would
   * sit side by side.
   */
  val startButtonContent: @Composable RowScope.() -> Unit = {
    Column {
      Text(text = "Byrja í Grunninum")
      Text(
        text = "Fyrstu orð og setningar · Björgunarsetningar",
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }

  /**
   * This has the same text as reportIssueTextButton but is a separate instance, so editing
   * one leaves the other unchanged.
   */
  val reportProblemTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Tilkynna vandamál") }

  val saveTextButton: @Composable RowScope.() -> Unit = { Text(text = "Vista") }

  val closeTextButton: @Composable RowScope.() -> Unit = { Text(text = "Loka") }

  /**
   * This has no RowScope receiver, so it fits plain content slots rather than button bodies.
   */
  val settingsText: @Composable () -> Unit = { Text(text = "Stillingar") }

  val nameText: @Composable () -> Unit = { Text(text = "Nafnið þitt í æfingum") }

  val signOutTextButton: @Composable RowScope.() -> Unit = { Text(text = "Skrá út") }

  val backToCourseTextButton: @Composable RowScope.() -> Unit = { Text(text = "← Námsleiðin")
      }

  val freeConversationButtonContent: @Composable RowScope.() -> Unit = {
    Column {
      Text(text = "Frjálst")
      Text(
        text = "Æfðu aðstæðurnar með eigin orðum",
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }

  val practiceAllTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Æfa alla setninguna aftur") }

  val reportIssueTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Tilkynna vandamál") }

  val youOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Þú") }

  val previousOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Fyrri") }

  val backTextButton: @Composable RowScope.() -> Unit = { Text(text = "← Námsleiðin") }

  val saveAndReturnButton: @Composable RowScope.() -> Unit = { Text(text =
      "Vista og fara til baka") }

  val allowMicButton: @Composable RowScope.() -> Unit = { Text(text = "Leyfa hljóðnema") }

  val openMicSettingsTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Opna hljóðnemastillingar") }
}
