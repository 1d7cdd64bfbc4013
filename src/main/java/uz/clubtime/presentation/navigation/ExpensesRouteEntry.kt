/*
 * Turns an ExpensesRoute key into the expenses screen by invoking a new ExpensesRouteContent
 * inside Opaque; the route's own data is not read.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

class ExpensesRouteEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: ExpensesRoute) {
        Opaque { ExpensesRouteContent(backStack)() }
    }
}
