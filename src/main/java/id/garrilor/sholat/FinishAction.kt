package id.garrilor.sholat

/** Finishes the reading session. */
internal class FinishAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.finish()
    }
}
