/*
 * Declares the app's Koin graph. A single is created once, on first request, and then shared.
 * factory builds a new ComputeBillUseCase for each request. viewModel entries are created per
 * view-model owner. Each get() resolves a constructor parameter by type, so every type a
 * definition needs must also be declared. NotificationProducer is the only single created eagerly.
 */
package uz.clubtime.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.local.AppDatabase
import org.koin.core.module.dsl.onClose
import org.koin.core.module.dsl.withOptions
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.NotificationProducer
import uz.clubtime.data.local.ReservationLocalDataSource
import uz.clubtime.presentation.feature.reservations.ReservationEditViewModel

/** Creates every class the shells, entries and view models inject. */
val appModule = module {
    single { AppPreferences() }
    // One database instance serves every local data source and repository that asks for it.
    single { AppDatabase.file() }
    // ---- core ----
    single { uz.clubtime.core.notify.DeepLinkBus() }
    // ---- backend ----
    single { uz.clubtime.data.remote.api.TimeClubApi(get()) }
    single { uz.clubtime.data.sync.SyncQueue(get()) }
    single { uz.clubtime.data.sync.SyncStatus(get()) }
    single { uz.clubtime.data.sync.SyncRunner(get(), get(), get()) }
    single { uz.clubtime.data.sync.ControlManager(get(), get()) }
    single { uz.clubtime.data.update.UpdateChecker(get()) }
    single { uz.clubtime.domain.repository.AuthRepository(get()) }
    // ---- stations ----
    single { uz.clubtime.data.local.StationLocalDataSource(get()) }
    // Six parameters, resolved by type in StationRepository's constructor order: local source, log
    // source, queue, control manager, runner and bill use case.
    single { uz.clubtime.domain.repository.StationRepository(get(), get(), get(), get(), get(), get()) }
    // factory, not single: every injection gets a fresh instance.
    factory { uz.clubtime.domain.usecase.ComputeBillUseCase() }
    viewModel { uz.clubtime.presentation.feature.stations.StationsViewModel(get(), get()) }
    viewModel { uz.clubtime.presentation.feature.stations.StationTypesViewModel(get()) }
    // ---- bar ----
    single { uz.clubtime.domain.repository.ProductRepository(get(), get(), get()) }
    viewModel { uz.clubtime.presentation.feature.bar.BarViewModel(get()) }
    // ---- reports ----
    single { uz.clubtime.data.local.SaleLocalDataSource(get()) }
    single { uz.clubtime.data.local.SessionLogLocalDataSource(get()) }
    single { uz.clubtime.data.local.WorkShiftLocalDataSource(get()) }
    single { uz.clubtime.data.repository.ExpenseRepository(get(), get()) }
    // A single, so everything that injects ReportFilter shares one filter instance.
    single { uz.clubtime.presentation.feature.reports.ReportFilter() }
    single { uz.clubtime.presentation.feature.shift.ShiftManager(get(), get(), get(), get()) }
    viewModel { uz.clubtime.presentation.feature.reports.ReportsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { uz.clubtime.presentation.feature.shift.ShiftViewModel(get()) }
    // ---- reservations ----
    single { ReservationLocalDataSource(get(), get(), get()) }
    single { NotificationLocalDataSource(get(), get()) }
    // createdAtStart builds this when Koin starts instead of on first use. onClose calls close()
    // when the definition is released, and the null-safe call covers the case where no instance
    // exists.
    single(createdAtStart = true) { NotificationProducer(get()) } withOptions { onClose { it?.close() } }
    viewModel { ReservationEditViewModel(get()) }
    // ---- settings ----
    single { uz.clubtime.presentation.feature.settings.tuya.TuyaRepository(get(), get()) }
    viewModel { uz.clubtime.presentation.feature.settings.BillingViewModel(get()) }
}
