/*
 * Turns ReaderState.pauseTimer into a no-argument callback bound to the given state.
 */
package id.garrilor.sholat

private fun PauseTimerAction(state: ReaderState): () -> Unit = state::pauseTimer
