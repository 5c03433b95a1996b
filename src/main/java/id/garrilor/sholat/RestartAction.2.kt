package id.garrilor.sholat

/**
 * Bound reference; invoking it replaces the session through startSession(..., true).
 */
private fun RestartAction(state: ReaderState): () -> Unit = state::restart
