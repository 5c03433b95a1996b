/*
 * Finds a time-zone name for a coordinate offline, using a gzip-compressed quadtree asset. resolve
 * grows the point into a small latitude/longitude box, splits it at the antimeridian if needed and
 * queries Index for each part. It answers only when every part lies inside one zone. The asset is
 * parsed once, cached in the companion under a lock, and any failure, including malformed data,
 * becomes null.
 */
package id.garrilor.sholat

import android.content.Context
import java.io.DataInputStream
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

class BundledOfflineZoneResolver(context: Context) : OfflineZoneResolver {
    private val app = context.applicationContext

    override fun resolve(latitude: Double, longitude: Double, accuracyMeters: Float): String? = runCatching {
        if (!latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0 || !accuracyMeters.isFinite() || accuracyMeters !in 0f..5_000f) return null
        // Pad in degrees is (max(accuracy, 1) + 1) / 110000. For example, accuracy 10 gives
        // 0.0001.
        val pad = (max(accuracyMeters.toDouble(), 1.0) + 1.0) / 110_000.0
        // Near the poles the cosine below approaches zero, so these points are refused.
        if (abs(latitude) + pad >= 89.9) return null
        // Widens the longitude margin by 1/cos. At latitude 60 it is about twice the pad.
        val search = pad / cos(Math.toRadians(abs(latitude) + pad))
        // Checks the header and a name count of 1 to 2000; the remaining bytes form the tree.
        val index = synchronized(monitor) { loaded ?: app.assets.open("timezones/world-2026c.tzqz").use { DataInputStream(GZIPInputStream(it)).use { s -> require(s.readInt() == 0x54_5a_51_31); val n = s.readUnsignedShort(); require(n in 1..2000); Index(List(n) { s.readUTF() }, s.readBytes()) } }.also { loaded = it } }
        // A box crossing ±180 becomes two ranges. For example, longitude 179.9999 with search
        // 0.0002 gives [179.9997, 180] and [-180, -179.9999].
        val ranges = when { longitude - search < -180.0 -> listOf(-180.0 to longitude + search, longitude - search + 360.0 to 180.0); longitude + search > 180.0 -> listOf(longitude - search to 180.0, -180.0 to longitude + search - 360.0); else -> listOf(longitude - search to longitude + search) }
        // Every range must return the same positive id. Then -1 (miss) or 0 (mixed or unknown)
        // yields null.
        val id = ranges.map { (w, e) -> index.query(w, latitude - pad, e, latitude + pad) }.takeIf { a -> a.all { it > 0 } && a.distinct().size == 1 }?.first() ?: return null
        index.names.getOrNull(id - 1)
    }.getOrNull()
    // Quadtree of zone ids: 0xffff marks an inner node followed by its 4-byte size and four children.
    private class Index(val names: List<String>, private val bytes: ByteArray) { init { require(bytes.size > 1 && size(0) == bytes.size) }
        private fun short(p: Int) = ((bytes[p].toInt() and 255) shl 8) or (bytes[p + 1].toInt() and 255)
        // A leaf takes 2 bytes. An inner node has a 6-byte header and four children, so at least
        // 14 bytes.
        private fun size(p: Int): Int { val s = short(p); if (s != 0xffff) return 2; var z = 0; for (i in 2..5) z = (z shl 8) or (bytes[p + i].toInt() and 255); require(z >= 14 && p + z <= bytes.size); return z }
        // Returns -1 when the box misses this cell, 0 when zones conflict, and otherwise the
        // single id. Children go south-west, south-east, north-west, then north-east.
        private fun visit(w: Double, s: Double, e: Double, n: Double, p: Int, tw: Double, ts: Double, te: Double, tn: Double, d: Int): Int { if (e < tw || s > tn || n < ts || w > te) return -1; val id = short(p); if (id != 0xffff) { require(id <= names.size); return id }; require(d < 14); val mx = (tw + te) / 2; val my = (ts + tn) / 2; var c = p + 6; var r = -1; repeat(4) { val k = visit(w, s, e, n, c, if (it % 2 == 0) tw else mx, if (it < 2) ts else my, if (it % 2 == 0) mx else te, if (it < 2) my else tn, d + 1); if (k == 0 || (k > 0 && r > 0 && k != r)) return 0; if (k > 0) r = k; c += size(c) }; require(c == p + size(p)); return r }
        fun query(w: Double, s: Double, e: Double, n: Double) = visit(w, s, e, n, 0, -180.0, -90.0, 180.0, 90.0, 0)
    }
    /**
     * Shared by every instance, so the asset is decoded at most once per process.
     */
    companion object { private val monitor = Any(); private var loaded: Index? = null }
}
