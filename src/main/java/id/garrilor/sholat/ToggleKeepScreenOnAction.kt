package id.garrilor.sholat

/** Toggles keeping the screen on while reading. */
internal class ToggleKeepScreenOnAction(
    private val state: ReaderState,
) : () -> Unit {
    /**
     * Only forwards to ReaderState, so it holds no state of its own.
     */
    override fun invoke() {
        state.toggleKeepScreenOn()
    }
}
