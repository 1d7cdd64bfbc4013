/*
 * Registers the entry that renders ReservationEditScreen for a ReservationEditRoute, handing it
 * the route and a back action on the shared stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationEditScreen

/**
 * Entry for [ReservationEditRoute]. Back pops to the screen that pushed it.
 */
@Suppress("FunctionName")
fun EntryProviderScope<NavKey>.ReservationEditEntry(backStack: SnapshotStateList<NavKey>) =
    entry<ReservationEditRoute> { route ->
        Opaque {
            // Back is ignored when only one key remains, so the stack never empties.
            ReservationEditScreen(
                route = route,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            )
        }
    }
