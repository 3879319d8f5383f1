/*
 * Runs a Google sign-in. It gets a token from GoogleSignIn and passes its ID token and nonce to
 * the repository on the IO dispatcher, then calls attachPractice on the model. A failure becomes
 * an error in the model's state, a dismissal is ignored, and coroutine cancellation is rethrown;
 * signingIn is reset to false on every exit.
 */
package com.veltera.danskan.ui

import android.app.Activity
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.veltera.danskan.auth.AuthRepository
import com.veltera.danskan.auth.GoogleSignIn
import com.veltera.danskan.auth.GoogleToken
import com.veltera.danskan.network.ServiceFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signInFlow(activity: Activity, model: DanskanViewModel, repository: AuthRepository) {
    try {
        val token: GoogleToken = GoogleSignIn.request(
            activity,
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com",
        )
        withContext(Dispatchers.IO) { repository.signIn(token.idToken, token.rawNonce) }
        model.attachPractice()
    } catch (_: GetCredentialCancellationException) {
        // The user dismissed the Google sign-in; not an error.
    } catch (error: CancellationException) {
        // This must come before the Exception catch, or cancellation would be swallowed and shown
        // as a sign-in error.
        throw error
    } catch (error: Exception) {
        // A ServiceFailure's own message is used first; any other failure, or a null message,
        // shows the fixed fallback text.
        model.mutableState.value = model.state.value.copy(
            error = (error as? ServiceFailure)?.message
                ?: "Ekki tókst að skrá þig inn. Athugaðu nettenginguna og reyndu aftur.",
        )
    } finally {
        // Runs on every path, dismissal and cancellation included, so signingIn is cleared.
        model.mutableState.value = model.state.value.copy(signingIn = false)
    }
}
