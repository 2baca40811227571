/*
 * Turns a free-text query into at most five map points from the platform geocoder, all within a
 * 15-second limit. Newer platforms resume a suspended coroutine from a listener callback; older
 * ones run the blocking call on the IO dispatcher. Both paths feed one mapping that keeps only
 * valid, distinct AddressLocation values.
 */
package com.taltetia.core

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object AddressLookup {
    /**
     * Exceeding 15 s throws TimeoutCancellationException; a missing geocoder throws
     * IllegalStateException through error.
     */
    suspend fun search(context: Context, query: String): List<AddressLocation> = withTimeout(15_000) {
        if (!Geocoder.isPresent()) {
            error("A busca de endereços não está disponível neste aparelho.")
        }

        // Results are requested for the Brazilian Portuguese locale.
        val geocoder = Geocoder(context.applicationContext, Locale("pt", "BR"))
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Newer platforms deliver results through an asynchronous listener
            suspendCancellableCoroutine { continuation ->
                geocoder.getFromLocationName(query.trim(), 5, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        // The isActive check ignores a callback that arrives after the timeout has
                        // cancelled the wait.
                        if (continuation.isActive) {
                            continuation.resume(addresses)
                        }
                    }

                    // The platform message is discarded; callers always see the same fixed
                    // IOException text.
                    override fun onError(errorMessage: String?) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IOException("Não foi possível buscar o endereço. Verifique a conexão e tente novamente.")
                            )
                        }
                    }
                })
            }
        } else {
            // Older platforms only offer the blocking call, so run it off the main thread in a job
            // of its own: the await, not the call, is cancelled at the timeout
            CoroutineScope(Dispatchers.IO).async {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query.trim(), 5).orEmpty()
            }.await()
        }

        // Results without coordinates are skipped, a blank first address line falls back to the
        // trimmed query, and when two results share coordinates only the first is kept.
        addresses
            .mapNotNull { address ->
                if (!address.hasLatitude() || !address.hasLongitude()) {
                    null
                } else {
                    AddressLocation(
                        label = address.getAddressLine(0).orEmpty().ifBlank { query.trim() },
                        latitude = address.latitude,
                        longitude = address.longitude
                    )
                }
            }
            .filter { it.isValid }
            .distinctBy { it.latitude to it.longitude }
    }
}
