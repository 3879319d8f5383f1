/*
 * Signs the user in with Google through Credential Manager and returns the id token paired with a
 * raw nonce. A random nonce is generated, and its SHA-256 hex hash is set on the sign-in option.
 * The unhashed value is returned in the GoogleToken. A missing credential becomes a ServiceFailure
 * with a user-facing message.
 */
package com.veltera.danskan.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.veltera.danskan.network.ServiceFailure
import java.security.MessageDigest
import java.security.SecureRandom

/** Native Google sign-in via Credential Manager. */
object GoogleSignIn {
    suspend fun request(activity: Activity, clientId: String): GoogleToken {
        // A blank client id throws IllegalArgumentException before Credential Manager is involved.
        require(clientId.isNotBlank())
        // 32 random bytes become a 64-character lowercase hex string.
        val rawNonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The hash is taken over the hex string's bytes, not the random bytes, and is then
        // hex-encoded again.
        val hashedNonce = MessageDigest.getInstance("SHA-256")
            .digest(rawNonce.toByteArray()).joinToString("") { "%02x".format(it) }
        val option = GetSignInWithGoogleOption.Builder(clientId).setNonce(hashedNonce).build()
        val manager = CredentialManager.create(activity)
        // Only NoCredentialException is mapped; any other Credential Manager exception propagates
        // unchanged.
        val result = try {
            manager.getCredential(activity, GetCredentialRequest.Builder().addCredentialOption(option).build())
        } catch (e: NoCredentialException) {
            throw ServiceFailure("Google-innskráning tókst ekki. Reyndu aftur.")
        }
        val credential = result.credential
        // A credential of any other type fails with IllegalArgumentException rather than
        // ServiceFailure.
        require(
            credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
        )
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        return GoogleToken(idToken = idToken, rawNonce = rawNonce)
    }
}
