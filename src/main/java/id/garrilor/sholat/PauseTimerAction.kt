package id.garrilor.sholat

/**
 * Bound reference, so each call pauses this same ReaderState.
 */
internal fun PauseTimerAction(state: ReaderState): () -> Unit = state::pauseTimer
