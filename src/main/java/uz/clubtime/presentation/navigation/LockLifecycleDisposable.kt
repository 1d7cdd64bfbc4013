/*
 * Removes a lifecycle observer from its owner when the Compose disposable effect returning this
 * result is disposed.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LockLifecycleDisposable(
    private val lockLifecycle: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would keep receiving lifecycle events after the
        // effect leaves composition.
        lockLifecycle.lifecycle.removeObserver(obs)
    }
}
