package uz.clubtime.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.local.AppDatabase

/** Creates every class the shells, entries and view models inject. */
val appModule = module {
    single { AppPreferences() }
    single { AppDatabase.file() }
    // ---- core ----
    // ---- backend ----
    // ---- stations ----
    // ---- bar ----
    // ---- reports ----
    // ---- reservations ----
    // ---- settings ----
}
