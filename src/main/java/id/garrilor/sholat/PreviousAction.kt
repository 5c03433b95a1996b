package id.garrilor.sholat

/** Moves the reader back to the preceding item. */
internal class PreviousAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.previous()
    }
}
