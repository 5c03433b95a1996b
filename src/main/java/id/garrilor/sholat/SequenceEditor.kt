/*
 * Keeps an editable copy of one slot's reading sequence as Compose state, next to the last saved
 * copy, and writes to WorshipService only on save or copy. open loads a slot; each edit builds a
 * new list and assigns it to items, so Compose sees every change, and dirty compares items with
 * saved. Moments are cached and reloaded after each moment change. snapshot and restore turn the
 * slot and any unsaved items into JSON and back.
 */
package id.garrilor.sholat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.util.UUID

internal class SequenceEditor(
    private val service: WorshipService,
    val catalog: List<ReadingCatalogItem>,
) {
    /**
     * Until open is called, the slot is Subuh after-reading and both lists are empty.
     */
    var slot: SequenceSlot by mutableStateOf(WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER))
        private set
    var moments: List<Moment> by mutableStateOf(service.moments())
        private set
    var saved: List<ReadingEntry> by mutableStateOf(emptyList())
        private set
    var items: List<ReadingEntry> by mutableStateOf(emptyList())
        private set
    /**
     * Uses list equality, so moving an entry away and back again makes the editor clean again.
     */
    val dirty get() = items != saved

    fun open(slot: SequenceSlot) {
        this.slot = slot
        moments = service.moments()
        saved = service.sequence(slot)
        // Both fields can share one list because edits always replace items with a new list and
        // never change it in place.
        items = saved
    }

    /**
     * For the open slot, the count includes unsaved edits.
     */
    fun count(slot: SequenceSlot) = if (slot == this.slot) items.size else service.sequence(slot).size

    fun label(slot: SequenceSlot) = service.label(slot)

    fun saveMoment(moment: Moment): Moment {
        val saved = service.saveMoment(moment)
        moments = service.moments()
        return saved
    }

    fun deleteMoment(id: String) {
        service.deleteMoment(id)
        moments = service.moments()
        // Deleting the moment that is open switches to the default slot and drops its unsaved
        // edits.
        if (slot == MomentSlot(id)) open(WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER))
    }

    fun targets() = service.allSlots().filter { it != slot }

    fun sources() = targets().filter { service.sequence(it).isNotEmpty() }

    fun add(item: ReadingCatalogItem) {
        // A fresh entryId means adding the same catalog item twice gives two separate entries.
        items = items + item.entry.copy(entryId = UUID.randomUUID().toString())
    }

    fun addActivity(title: String, kind: ItemKind, target: Int) {
        items = items + ReadingEntry.activity(title, kind, target)
    }

    fun editActivity(index: Int, title: String, kind: ItemKind, target: Int) {
        val current = items.toMutableList()
        // The rebuilt activity keeps the old entry's id and chosen days.
        current[index] = ReadingEntry.activity(title, kind, target).copy(
            entryId = current[index].entryId,
            days = current[index].days,
        )
        items = current
    }

    fun setDays(index: Int, days: Set<DayOfWeek>) {
        // Throws IllegalArgumentException with a message the user can read.
        require(days.isNotEmpty()) { "Pilih minimal satu hari." }
        val current = items.toMutableList()
        current[index] = current[index].copy(days = days)
        items = current
    }

    fun remove(index: Int) {
        val current = items.toMutableList()
        current.removeAt(index)
        items = current
    }

    fun move(from: Int, to: Int) {
        // An out-of-range target does nothing. For example, with [A,B,C], move(0,2) removes A to
        // get [B,C], then inserts it at 2 to get [B,C,A].
        if (to !in items.indices) return
        val current = items.toMutableList()
        current.add(to, current.removeAt(from))
        items = current
    }

    fun setTarget(index: Int, target: Int) {
        require(target >= 1) { "Isi angka bulat 1–2.147.483.647." }
        val current = items.toMutableList()
        current[index] = current[index].copy(repetitions = target)
        items = current
    }

    fun adjust(index: Int, delta: Int) {
        // Widening to Long stops the sum from overflowing. For example, Int.MAX_VALUE + 1 is
        // clamped back to Int.MAX_VALUE, and 1 − 5 becomes 1.
        setTarget(index, (items[index].repetitions.toLong() + delta).coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
    }

    fun copyFrom(source: SequenceSlot) {
        // Replaces all current items, and gives each copy a new id.
        items = service.sequence(source).map { it.copy(entryId = UUID.randomUUID().toString()) }
    }

    fun save() {
        service.saveSequence(slot, items)
        // saved is updated only after the service call returns, so if saving throws, the edits
        // stay dirty.
        saved = items
    }

    fun discard() {
        items = saved
    }

    fun copyTo(target: SequenceSlot) {
        // The service copies the stored sequence, so there must be no pending edits and the saved
        // sequence must not be empty.
        if (dirty || saved.isEmpty()) error("Simpan perubahan sebelum menyalin.")
        service.copySequence(slot, target)
    }

    fun snapshot(): String {
        // slot.parts is stored so that restore can rebuild the slot through SequenceSlot.of from
        // its first two strings.
        val root = JSONObject().put("slot", JSONArray(slot.parts))
        // Unsaved edits are only stored when they differ from the saved sequence.
        if (dirty) {
            val entries = JSONArray()
            items.forEach { entries.put(ReadingEntryJson.encode(it)) }
            root.put("items", entries)
        }
        return root.toString()
    }

    fun restore(raw: String) {
        val root = JSONObject(raw)
        val parts = root.getJSONArray("slot")
        // Opening first loads the saved sequence, so the decoded items that follow show up as
        // dirty edits.
        open(SequenceSlot.of(parts.getString(0), parts.getString(1)))
        val entries = root.optJSONArray("items") ?: return
        items = List(entries.length()) { ReadingEntryJson.decode(entries.getJSONObject(it)) }
    }
}
