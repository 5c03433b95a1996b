/*
 * Draws the previous and next buttons of the reader and picks their layout from the width
 * available. The wider of the two labels is measured with widestText and given a fixed allowance.
 * It is then compared with half the width left after the 12 dp gap. If it is too wide, the buttons
 * stack full-width in a Column. Otherwise they split a Row equally by weight. Each click creates a
 * ReaderState action object and passes it to onNotice.attempt, so both buttons reach the state by
 * the same path.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Previous/next controls, stacked in a column when both labels don't fit side by side. */
internal class ReaderBoxContent(
    private val session: ReadingSession,
    private val scheme: ColorScheme,
    private val onNotice: (String) -> Unit,
    private val state: ReaderState,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val buttonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        // The label is "Selesaikan" only when index equals lastIndex, meaning the last item. Any
        // other index shows "Berikutnya".
        val nextLabel = if (session.index == session.items.lastIndex) {
            "Selesaikan"
        } else {
            "Berikutnya"
        }
        // The 46 dp allowance covers the 18 dp icon, the 4 dp spacer and 12 dp of horizontal
        // padding on each side: 18 + 4 + 24 = 46.
        val actionWidest = widestText(
            listOf("Sebelumnya", nextLabel),
            MaterialTheme.typography.labelLarge,
        ) + 46.dp
        // Example: at maxWidth 300 dp each Row slot is (300 − 12) / 2 = 144 dp. A widest label of
        // 110 dp becomes 156 dp, which is over 144, so the buttons stack.
        val compactActions = actionWidest > (scope.maxWidth - 12.dp) / 2
        if (compactActions) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In the stacked layout each button takes the full width of the column.
                previousButton(
                    session = session,
                    scheme = scheme,
                    onNotice = onNotice,
                    state = state,
                    buttonPadding = buttonPadding,
                    modifier = Modifier.fillMaxWidth(),
                )
                nextButton(
                    scheme = scheme,
                    onNotice = onNotice,
                    state = state,
                    buttonPadding = buttonPadding,
                    nextLabel = nextLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In the Row, weight(1f) on both buttons gives them equal halves of the width left
                // after the 12 dp gap.
                previousButton(
                    session = session,
                    scheme = scheme,
                    onNotice = onNotice,
                    state = state,
                    buttonPadding = buttonPadding,
                    modifier = Modifier.weight(1f),
                )
                nextButton(
                    scheme = scheme,
                    onNotice = onNotice,
                    state = state,
                    buttonPadding = buttonPadding,
                    nextLabel = nextLabel,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    @Composable
    private fun previousButton(
        session: ReadingSession,
        scheme: ColorScheme,
        onNotice: (String) -> Unit,
        state: ReaderState,
        buttonPadding: PaddingValues,
        modifier: Modifier,
    ) {
        // The minimum height is added to the modifier from the caller, so it applies in both
        // layouts.
        val buttonModifier = modifier.heightIn(min = 48.dp)
        // On the first item (index 0) the button is disabled, so PreviousAction is not started
        // from there.
        val enabled = session.index > 0
        val colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = scheme.surfaceContainerLow,
            contentColor = scheme.onSurfaceVariant,
        )
        // The tonal, low-contrast colours set this button apart from the filled next button.
        FilledTonalButton(
            onClick = { onNotice.attempt(PreviousAction(state)) },
            modifier = buttonModifier,
            enabled = enabled,
            colors = colors,
            contentPadding = buttonPadding,
        ) {
            // The back arrow comes before the text and the forward arrow comes after it, so each
            // icon points the way the button moves.
            Symbol("arrow_back", size = 18.dp)
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Sebelumnya",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

    @Composable
    private fun nextButton(
        scheme: ColorScheme,
        onNotice: (String) -> Unit,
        state: ReaderState,
        buttonPadding: PaddingValues,
        nextLabel: String,
        modifier: Modifier,
    ) {
        val buttonModifier = modifier.heightIn(min = 48.dp)
        val buttonColors = ButtonDefaults.buttonColors(
            containerColor = scheme.secondary,
            contentColor = scheme.onSecondary,
        )
        // The button takes no enabled argument, so it can be pressed on every item, the last one
        // included.
        Button(
            onClick = { onNotice.attempt(NextAction(state)) },
            modifier = buttonModifier,
            colors = buttonColors,
            contentPadding = buttonPadding,
        ) {
            Text(
                text = nextLabel,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(4.dp))
            Symbol("arrow_forward", size = 18.dp)
        }
    }
}
