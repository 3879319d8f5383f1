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
internal object ComposableSingletons_DanskanAppKt {
  val lambda_retryButtonText: @Composable RowScope.() -> Unit = { Text(text = "Reyna aftur") }

  val lambda_privacyTextButton: @Composable RowScope.() -> Unit = { Text(text = "Persónuvernd")
      }

  val lambda_purchaseTextButton: @Composable RowScope.() -> Unit = { Text(text = "Kaup og notkun")
      }

  val lambda_settingsTextButton: @Composable RowScope.() -> Unit = { Text(text = "Stillingar") }

  val lambda_glossaryOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Glósubók") }

  /**
   * The Column stacks the title over the subtitle. Placed directly in the button's Row, they would
   * sit side by side.
   */
  val lambda_startButtonContent: @Composable RowScope.() -> Unit = {
    Column {
      Text(text = "Byrja í Grunninum")
      Text(
        text = "Fyrstu orð og setningar · Björgunarsetningar",
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }

  /**
   * This has the same text as lambda_reportIssueTextButton but is a separate instance, so editing
   * one leaves the other unchanged.
   */
  val lambda_reportProblemTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Tilkynna vandamál") }

  val lambda_saveTextButton: @Composable RowScope.() -> Unit = { Text(text = "Vista") }

  val lambda_closeTextButton: @Composable RowScope.() -> Unit = { Text(text = "Loka") }

  /**
   * This has no RowScope receiver, so it fits plain content slots rather than button bodies.
   */
  val lambda_settingsText: @Composable () -> Unit = { Text(text = "Stillingar") }

  val lambda_nameText: @Composable () -> Unit = { Text(text = "Nafnið þitt í æfingum") }

  val lambda_signOutTextButton: @Composable RowScope.() -> Unit = { Text(text = "Skrá út") }

  val lambda_backToCourseTextButton: @Composable RowScope.() -> Unit = { Text(text = "← Námsleiðin")
      }

  val lambda_resetOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Column {
      Text(text = "Frjálst")
      Text(
        text = "Æfðu aðstæðurnar með eigin orðum",
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }

  val lambda_practiceAllTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Æfa alla setninguna aftur") }

  val lambda_reportIssueTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Tilkynna vandamál") }

  val lambda_youOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Þú") }

  val lambda_previousOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "Fyrri") }

  val lambda_backTextButton: @Composable RowScope.() -> Unit = { Text(text = "← Námsleiðin") }

  val lambda_saveAndReturnButton: @Composable RowScope.() -> Unit = { Text(text =
      "Vista og fara til baka") }

  val lambda_allowMicButton: @Composable RowScope.() -> Unit = { Text(text = "Leyfa hljóðnema") }

  val lambda_openMicSettingsTextButton: @Composable RowScope.() -> Unit = {
      Text(text = "Opna hljóðnemastillingar") }
}
