package id.garrilor.sholat

/** Settles the reading session. */
internal class SettleAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.settle()
    }
}
