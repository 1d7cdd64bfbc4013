/*
 * Holds pending deep links as three state flows, one per destination, so a link set before any
 * shell collects is still seen later. Each open call sets a value and the matching consume call
 * resets it, so a shell acts on a link once.
 */
package uz.clubtime.core.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Links handed to the app (launch arguments, notification taps, the blocked dialog); the shells act on them and consume them. */
class DeepLinkBus {
    private val station = MutableStateFlow<String?>(null)
    private val rentals = MutableStateFlow(false)
    private val paywall = MutableStateFlow<String?>(null)
    val openStation: StateFlow<String?> = station
    val openRentalCatalog: StateFlow<Boolean> = rentals
    /** The promo code, or "" for the paywall without one. */
    val openPaywall: StateFlow<String?> = paywall

    fun openStation(id: String) { station.value = id }
    fun openRentals() { rentals.value = true }
    /**
     * A null promo becomes "". A non-null value therefore always means the paywall is pending, and
     * only consumePaywall returns it to null.
     */
    fun openPaywall(promo: String?) { paywall.value = promo.orEmpty() }
    fun consume() { station.value = null }
    fun consumeRentals() { rentals.value = false }
    fun consumePaywall() { paywall.value = null }
}
