/*
 * Passes the bar's recorded, quantity and open values unchanged to the bar catalog card, drawn by
 * invoking the instance.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DeskBarCardContent(
    private val barRecorded: Long,
    private val barQty: Int,
    private val barOpen: Long,
) {
    @Composable
    operator fun invoke(m: Modifier) = DeskBarCatalogCard(
        recorded = barRecorded, qty = barQty, open = barOpen, modifier = m,
    )
}
