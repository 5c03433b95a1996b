package id.garrilor.sholat

/** Orders pairs by their second (Long) value, ascending. */
class PairSecondComparator<T> : Comparator<T?> {
    /**
     * Both arguments must be non-null Pairs; otherwise the casts throw.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues((a as Pair<*, Long>).second, (b as Pair<*, Long>).second)
}
