package uz.clubtime.presentation.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State holder: one immutable state, events in, one-shot [UserMessage]s out. */
abstract class MviViewModel<S, E>(initialState: S) : ViewModel() {
    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<S> = _state.asStateFlow()
    val current: S get() = _state.value

    private val messages = Channel<UserMessage>(Channel.BUFFERED)
    /** Each message is delivered once, to whoever collects it (the snackbar). */
    val events: Flow<UserMessage> = messages.receiveAsFlow()

    abstract fun onEvent(event: E)

    protected fun setState(reducer: S.() -> S) = _state.update(reducer)

    protected fun notify(message: UserMessage) {
        messages.trySend(message)
    }

    /** Collects in [viewModelScope], so it lasts as long as the view model is observed. */
    protected fun <T> Flow<T>.collectWhileObserved(block: suspend (T) -> Unit) {
        viewModelScope.launch { collect { block(it) } }
    }
}
