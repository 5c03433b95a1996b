/*
 * Enumerates four item kinds (reading, check, count, duration); the values carry no data.
 */
package id.garrilor.sholat

enum class ItemKind { READING, CHECK, COUNT, DURATION }
