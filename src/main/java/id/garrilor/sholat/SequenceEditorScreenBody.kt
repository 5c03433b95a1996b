/*
 * Lays out a centered placeholder headed "Rangkaian Belum Diatur", with an icon badge, a hint
 * naming the slot or moment, and three actions: open the collection, add an activity, or import
 * another sequence. None of these actions does the work itself. Each one sets one of the caller's
 * MutableState flags or posts a message through onNotice, so the caller decides what opens next.
 */
package id.garrilor.sholat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Keeps no state of its own beyond the three flags passed in, and importContent supplies the
 * import button's label.
 */
@Composable
internal fun SequenceEditorScreenBody(
    scheme: ColorScheme,
    prayerSlot: WorshipSlot?,
    moment: Moment?,
    collectionState: MutableState<Boolean>,
    editor: SequenceEditor,
    onNotice: (String) -> Unit,
    importingState: MutableState<Boolean>,
    addingActivityState: MutableState<Boolean>,
    importContent: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 56dp circle filled with surfaceContainerLow holds a 28dp symbol, half its diameter,
        // centered by contentAlignment.
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(scheme.surfaceContainerLow, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Symbol(
                name = "library_add",
                size = 28.dp,
                tint = scheme.secondary,
            )
        }
        Text("Rangkaian Belum Diatur", color = scheme.primary, style = MaterialTheme.typography.titleMedium)
        // Prayer slot label takes precedence; otherwise fall back to the moment's name
        val name = prayerSlot?.let { "${it.side.title.lowercase(Locale.ROOT)} ${it.prayer.displayName}" } ?: moment?.name
        // As an example, a slot whose side title is "Sebelum" and whose prayer displayName is
        // "Subuh" gives "sebelum Subuh". Locale.ROOT keeps the lowercasing the same whatever the
        // device language is.
        Text(
            "Pilih bacaan koleksi atau tulis kegiatan untuk $name. Rangkaian ini terpisah dari waktu lainnya.",
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only flips collectionState to true, and the caller is expected to react by showing the
        // collection.
        PrimaryAction(
            icon = "auto_stories",
            text = "Atur Bacaan Sekarang",
            onClick = { collectionState.value = true },
        )
        // Receives the shared adding flag and a full-width modifier, so it lines up with the other
        // actions in the column.
        AddActivity(
            addingActivityState,
            scheme,
            Modifier.fillMaxWidth(),
        )
        // Import opens only when editor.sources() has at least one entry. An empty list posts a
        // notice and leaves importingState unchanged. The minimum height of 48dp keeps the button
        // a comfortable touch size.
        FilledTonalButton(
            onClick = {
                if (editor.sources().isEmpty()) onNotice("Belum ada rangkaian lain yang dapat disalin.")
                else importingState.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = scheme.surfaceContainerHigh,
                contentColor = scheme.primary,
            ),
            content = importContent,
        )
    }
}
