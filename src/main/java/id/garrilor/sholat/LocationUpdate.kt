/*
 * Lists the possible outcomes of a location update, each paired with the Indonesian message for
 * it.
 */
package id.garrilor.sholat

internal enum class LocationUpdate(val message: String) {
    /**
     * Only this message reports an updated schedule, not just the Qibla location.
     */
    APPLIED("Lokasi dan jadwal diperbarui."),
    QIBLA_ONLY("Lokasi Kiblat diperbarui. Kota tetap tidak berubah."),
    ZONE_UNCERTAIN(
        "Zona lokasi belum dapat dipastikan secara offline. Jadwal sebelumnya tetap digunakan; pilih kota tetap.",
    ),
    INVALID("Lokasi belum cukup baru atau akurat. Jadwal sebelumnya tetap digunakan."),
    IGNORED("Permintaan lokasi sudah dibatalkan atau pengaturan berubah."),
    DENIED("Izin atau layanan lokasi tidak tersedia. Jadwal sebelumnya tetap digunakan."),
}
