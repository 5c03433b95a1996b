package id.garrilor.sholat

/** Restarts the reading session. */
internal class RestartAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.restart()
    }
}
