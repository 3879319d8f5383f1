// A stand-in for Google's sign-in provider (a credential provider on the device), for the tests
// and the README's start. androidx.credentials finds it through the <service> meta-data in
// src/test/AndroidManifest.xml once the framework's credential service is switched off. It signs
// in the account set here with an unsigned ID token (there are no Google keys here) that carries
// the request's nonce, as Google's does.
package stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            when {
                dismiss -> callback.onError(GetCredentialCancellationException("dismissed"))
                email == null || option == null -> callback.onError(NoCredentialException("no Google account"))
                else -> {
                    val encoder = Base64.getUrlEncoder().withoutPadding()
                    val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
                        .put("sub", "google-" + email.hashCode().toUInt()).put("email", email).put("nonce", option.nonce)
                    val token = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                        encoder.encodeToString(payload.toString().toByteArray()) + "."
                    val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
                    callback.onResult(GetCredentialResponse(credential))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("sign-in only")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The Google account on the device; null when it has none. */
        @Volatile var account: String? = "nemandi@example.com"

        /** Whether the learner dismisses the account picker. */
        @Volatile var dismiss = false
    }
}
