package com.veltera.danskan.practice

import com.veltera.danskan.network.BillingService
import com.veltera.danskan.network.ServiceFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the account / payment screen: loads the member's access state,
 * starts a checkout, and opens the customer portal.
 *
 * Purely asynchronous because every path is a service call — the screen
 * observes [state] and reacts. URLs are handed to an opener supplied by
 * the caller.
 *
 * Error mapping: a [ServiceFailure] with a message shows that message;
 * any other failure collapses to a single Icelandic retry message.
 * Only one request runs at a time.
 */
class BillingController(
    private val scope: CoroutineScope,
    private val service: BillingService,
) {
    private val mutableState = MutableStateFlow(BillingViewState())
    val state: StateFlow<BillingViewState> = mutableState.asStateFlow()

    private var job: Job? = null

    /** Fetches the current access state. */
    fun refresh() = run {
        // The current state is copied only after the call returns, so fields changed meanwhile are
        // kept.
        mutableState.value = mutableState.value.copy(access = service.access())
    }

    /**
     * Starts a checkout for [sku] and opens the returned page through
     * [open]. This never waits for the learner to come back.
     */
    fun checkout(sku: String, open: (String) -> Unit) = run {
        open(service.checkout(sku))
    }

    /** Opens the customer portal for [customerId] through [open]. */
    fun portal(customerId: String, open: (String) -> Unit) = run {
        open(service.portal(customerId))
    }

    private fun run(action: suspend () -> Unit) {
        // A call made while busy is dropped, not queued, so taps during a request do nothing.
        if (mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        job = scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so stop() really ends the coroutine and is never shown
                // as an error; the finally block still clears busy.
                throw cancelled
            } catch (failure: Exception) {
                // A ServiceFailure whose message is null also falls back to the generic retry
                // text.
                val message = (failure as? ServiceFailure)?.message
                    ?: "Náði ekki sambandi við greiðsluþjónustuna. Reyndu aftur."
                mutableState.value = mutableState.value.copy(error = message)
            } finally {
                // This runs on success, failure and cancellation, so busy is cleared on every
                // path.
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
