package uz.clubtime.desktop

import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.appVersionName
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.presentation.components.SnackbarController

/**
 * The manual "check for updates" action: invokes the UpdateChecker and
 * reports the outcome as a snackbar. Any failure counts as
 * [UpdateChecker.ManualResult.FAILED]; a found update shows no snackbar.
 */
internal suspend fun checkManualUpdate(
    snackbar: SnackbarController,
    s: Strings,
    updateChecker: UpdateChecker,
    checkingUpdate: MutableState<Boolean>,
) {
    // runCatching catches every Throwable, so any exception, including cancellation, ends as
    // FAILED.
    val r = runCatching { updateChecker.checkManual() }
        .getOrDefault(UpdateChecker.ManualResult.FAILED)
    // Cleared before any snackbar, on every outcome including failure.
    checkingUpdate.value = false
    when (r) {
        UpdateChecker.ManualResult.UPDATE_FOUND -> Unit
        UpdateChecker.ManualResult.UP_TO_DATE ->
            snackbar.showText(s.upToDate(appVersionName()))
        UpdateChecker.ManualResult.FAILED ->
            snackbar.showText(s.updateCheckFailed, true)
    }
}
