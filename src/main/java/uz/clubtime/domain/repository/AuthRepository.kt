/*
 * Sends the device's language and theme to the backend API, adding no logic of its own.
 */
package uz.clubtime.domain.repository

import uz.clubtime.data.remote.api.TimeClubApi

/** The device's account side of the backend: its saved preferences. */
class AuthRepository(private val api: TimeClubApi) {
    suspend fun pushPrefs(language: String, theme: String) = api.pushPrefs(language, theme)
}
