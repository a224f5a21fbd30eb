package systems.qualadex.darkmode

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class PurchaseViewModel : ViewModel() {
    enum class State {
        LOADING, LOADED, PURCHASED, ERROR
    }

    private val _state = MutableStateFlow(State.LOADING)
    /**
     * Same object as _state, so assigning through it skips the transition rules in setState.
     */
    val state = _state

    /**
     * A state machine with the following allowed transitions:
     *  LOADING -> any state, LOADED -> PURCHASED or ERROR,
     *  ERROR -> any state, PURCHASED is final */
    fun setState(newState: State) {
        when (state.value) {
            State.LOADING -> {
                _state.value = newState
            }
            // From LOADED, requests for LOADING or LOADED are ignored.
            State.LOADED -> when (newState) {
                State.LOADING -> {
                }
                State.LOADED -> {

                }
                State.PURCHASED -> {
                    _state.value = newState
                }
                State.ERROR -> _state.value = newState
            }
            State.PURCHASED -> {
                // Do nothing if already purchased
            }
            State.ERROR -> {
                _state.value = newState // any state may follow an error
            }
        }
    }
}
