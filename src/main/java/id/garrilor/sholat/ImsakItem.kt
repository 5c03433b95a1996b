package id.garrilor.sholat

/** Imsak as a row of the home schedule. */
data class ImsakItem(val time: String, val alarmEnabled: Boolean, val otherDate: String?)
