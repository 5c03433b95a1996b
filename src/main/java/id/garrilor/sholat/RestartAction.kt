/*
 * Exposes ReaderState.restart as a no-argument callable, by class or function reference.
 */
package id.garrilor.sholat

/** Restarts the reading session. */
internal class RestartAction(
    private val state: ReaderState,
) : () -> Unit {
    override fun invoke() {
        state.restart()
    }
}

private fun restartAction(state: ReaderState): () -> Unit = state::restart
