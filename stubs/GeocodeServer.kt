// Stands in for the reverse-geocoding service LocationNames asks for a place name (its
// `endpoint` setting, by default Nominatim's /reverse). It answers
//   GET /reverse?format=jsonv2&lat=…&lon=…&zoom=13&addressdetails=1&accept-language=id
// with the nearest place of a small table, in the reply shape LocationNames.parse reads
// ({"display_name":…, "address":{"city":…, "state":…, "country":…}}).
package stubs

import kotlin.math.cos
import org.json.JSONObject

class GeocodeServer(port: Int = 0) {
    private class Place(val city: String, val state: String, val lat: Double, val lon: Double)

    private val places = listOf(
        Place("Jakarta Pusat", "Daerah Khusus Ibukota Jakarta", -6.1862, 106.8341),
        Place("Bandung", "Jawa Barat", -6.9175, 107.6191),
        Place("Surabaya", "Jawa Timur", -7.2575, 112.7521),
        Place("Yogyakarta", "Daerah Istimewa Yogyakarta", -7.7956, 110.3695),
        Place("Semarang", "Jawa Tengah", -6.9667, 110.4167),
        Place("Makassar", "Sulawesi Selatan", -5.1477, 119.4327),
        Place("Denpasar", "Bali", -8.6705, 115.2126),
        Place("Medan", "Sumatera Utara", 3.5952, 98.6722),
        Place("Palembang", "Sumatera Selatan", -2.9761, 104.7754),
        Place("Banjarmasin", "Kalimantan Selatan", -3.3186, 114.5944),
        Place("Ambon", "Maluku", -3.6954, 128.1814),
        Place("Jayapura", "Papua", -2.5337, 140.7181),
    )
    private val server = stubServer(port)
    /** The URL LocationNames' "endpoint" setting takes. */
    val endpoint: String get() = "https://localhost:${server.address.port}/reverse"

    init {
        server.createContext("/reverse") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val lat = query["lat"]?.toDoubleOrNull()
            val lon = query["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null || query["format"] != "jsonv2") {
                exchange.reply(400, JSONObject().put("error", "Parameter lat, lon dan format=jsonv2 diperlukan").toString())
            } else {
                // Squared equirectangular distance is enough to rank a handful of places.
                val place = places.minBy { (it.lat - lat).let { d -> d * d } + ((it.lon - lon) * cos(Math.toRadians(lat))).let { d -> d * d } }
                exchange.reply(200, JSONObject().put("lat", place.lat.toString()).put("lon", place.lon.toString())
                    .put("display_name", "${place.city}, ${place.state}, Indonesia")
                    .put("address", JSONObject().put("city", place.city).put("state", place.state)
                        .put("country", "Indonesia").put("country_code", "id")).toString())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
