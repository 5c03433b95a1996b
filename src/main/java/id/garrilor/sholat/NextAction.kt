package id.garrilor.sholat

/** Advances the reader to the following item. */
internal class NextAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.next()
    }
}
