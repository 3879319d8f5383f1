/*
 * Suspending billing calls: read a BillingAccess, or get a string for a sku or customer id.
 */
package com.veltera.danskan.network

import com.veltera.danskan.practice.BillingAccess

interface BillingService {
    suspend fun access(): BillingAccess
    suspend fun checkout(sku: String): String
    suspend fun portal(customerId: String): String
}
