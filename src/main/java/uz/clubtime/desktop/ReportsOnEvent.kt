package uz.clubtime.desktop

import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel

// Forwards every reports event to the view model.
class ReportsOnEvent(private val viewModel: ReportsViewModel) : (ReportsEvent) -> Unit {
    /**
     * Each event reaches the view model unchanged, with no filtering or mapping.
     */
    override fun invoke(event: ReportsEvent) {
        viewModel.onEvent(event)
    }
}
