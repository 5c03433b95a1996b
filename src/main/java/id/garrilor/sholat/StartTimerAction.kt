/*
 * Turns ReaderState.startTimer into a no-argument callback bound to the given state.
 */
package id.garrilor.sholat

private fun StartTimerAction(state: ReaderState): () -> Unit = state::startTimer
