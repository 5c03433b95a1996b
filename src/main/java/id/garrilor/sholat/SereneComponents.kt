/*
 * Shared Compose building blocks for the app's screens: text-drawn icons, the bottom tab bar, top
 * bars, page titles, settings cards and rows, radio choice rows, a primary button, small print and
 * a bottom-anchored dialog. Symbol underlies nearly every icon here; it draws an icon name as one
 * line of text in MaterialSymbolsFont and hides that text from accessibility, so the clickable
 * container around it must carry any description. The settings pieces nest: SettingsGroup gives a
 * rounded card column, and SettingsRow, ChoiceRow and GroupDivider stack inside it with no spacing
 * of their own.
 */
package id.garrilor.sholat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun Symbol(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
) {
    // Converting Dp to sp through the density divides out the user's font scale, so the glyph
    // keeps the requested size: 20.dp at fontScale 1.3 becomes about 15.4sp, which renders back at
    // 20dp. lineHeight equals fontSize so the line box is no taller than the glyph.
    val fontSize = with(LocalDensity.current) { size.toSp() }
    // clearAndSetSemantics stops screen readers from reading the icon name, such as "location_on",
    // aloud. softWrap off and maxLines 1 keep the name on one line so the font can draw it as a
    // single symbol.
    Text(
        text = name,
        modifier = modifier.clearAndSetSemantics { },
        color = tint,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(fontSize = fontSize, fontFamily = MaterialSymbolsFont, lineHeight = fontSize),
    )
}

// Width of the widest of the given texts, each measured on a single line.
@Composable
fun widestText(texts: List<String>, style: TextStyle): Dp {
    // rememberTextMeasurer keeps one measurer across recompositions. maxOf needs at least one text
    // and throws NoSuchElementException on an empty list. The widest width comes back in pixels
    // and is turned into Dp with the current density: 300px at density 2.0 gives 150dp.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return texts.maxOf { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width }
        .let { density.run { it.toDp() } }
}

@Composable
internal fun SeusaiNavigationBar(
    selected: SeusaiTab,
    onSelect: (SeusaiTab) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // navigationBarsPadding comes before height, so the 64dp is the content height and the bar
    // grows by the system navigation inset below it. selectableGroup lets accessibility services
    // treat the tabs as one set.
    Surface(color = colors.surfaceContainerLowest, shadowElevation = 6.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(64.dp)
                .padding(horizontal = 12.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One column per SeusaiTab entry, in declaration order. Only the entry equal to
            // selected is marked selected, and tapping any tab, including the current one, calls
            // onSelect.
            SeusaiTab.entries.forEach { tab ->
                val isSelected = tab == selected
                // The 64dp minimum width and 48dp minimum height keep a full touch target. clip
                // comes before selectable so the press ripple is rounded.
                Column(
                    modifier = Modifier
                        .widthIn(min = 64.dp)
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(tab) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                ) {
                    // A 48×28dp pill behind the icon. It is filled only for the selected tab and
                    // stays transparent for the others.
                    Box(
                        modifier = Modifier.size(48.dp, 28.dp).background(
                            color = if (isSelected) colors.secondaryContainer else Color.Transparent,
                            shape = CircleShape,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Symbol(tab.icon, tint = if (isSelected) colors.onSecondaryContainer else colors.onSurfaceVariant)
                    }
                    // Above a font scale of 1.2 the shorter compactLabel is shown: at 1.3 the
                    // compact label appears, while at exactly 1.2 the full label stays.
                    Text(
                        text = if (LocalDensity.current.fontScale > 1.2f) tab.compactLabel else tab.label,
                        color = if (isSelected) colors.primary else colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

@Composable
fun SeusaiTopBar(
    location: String,
    onLocation: () -> Unit,
    onAccount: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(color = colors.surface, shadowElevation = 1.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(64.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // requiredSize ignores the 36dp box, so the logo is laid out at 76dp and shifted 8dp
            // down. clipToBounds then crops it to the central 36dp square, showing an enlarged
            // crop of the image.
            Box(Modifier.size(36.dp).clipToBounds(), Alignment.Center) {
                Image(
                    painterResource(R.drawable.seusai_logo), "Logo Seusai",
                    Modifier.requiredSize(76.dp).offset(y = 8.dp),
                )
            }
            // weight(1f) gives the title column all width left between the logo and the avatar.
            // The whole column is one click target with a spoken action label that opens the
            // location choice.
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "Ubah lokasi jadwal", onClick = onLocation),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Seusai", color = colors.primary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    Symbol("location_on", tint = colors.secondary, size = 14.dp)
                    // weight with fill = false lets a long location shrink and end in an ellipsis
                    // while expand_more stays visible. A short location is not stretched.
                    Text(location, Modifier.weight(1f, fill = false), color = colors.secondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    Symbol("expand_more", tint = colors.secondary, size = 14.dp)
                }
            }
            // A 48dp circular touch area wraps the 36dp avatar, so the tap target is larger than
            // the picture.
            Box(Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onAccount), Alignment.Center) {
                Image(
                    painterResource(R.drawable.seusai_avatar), "Akun Seusai",
                    Modifier.size(36.dp).clip(CircleShape).border(1.dp, colors.outlineVariant, CircleShape),
                )
            }
        }
    }
}

@Composable
fun PageTitle(title: String, subtitle: String) {
    // Title in the primary colour over a muted subtitle, with a 2dp gap.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SubpageTopBar(title: String, onBack: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The description is set on the button itself because Symbol clears the semantics of
            // its own glyph.
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics { contentDescription = "Kembali" },
                content = { Symbol("arrow_back") },
            )
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
fun SettingsGroup(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // A null title skips the header entirely. A given title is uppercased and inset 4dp to
        // line up with the card edge.
        if (title != null) {
            Text(
                title.uppercase(),
                Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLowest, shadowElevation = 1.dp) {
            // Children go straight into this column with no spacing, so rows sit flush and
            // GroupDivider supplies any separation.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
        }
    }
}

@Composable
fun GroupDivider() {
    // The divider starts 68dp in from the row's start, leaving the leading-symbol area undivided.
    // Its outline colour is drawn at 60% alpha.
    HorizontalDivider(Modifier.padding(start = 68.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
}

@Composable
fun RowSymbol(
    name: String,
    containerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    // A 36dp filled circle with an 18dp glyph centred in it. It is used as the leading content of
    // SettingsRow.
    Box(
        modifier = Modifier.size(36.dp).background(containerColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Symbol(name, tint = contentColor, size = 18.dp)
    }
}

@Composable
fun SettingsRow(
    symbol: String?,
    title: String,
    message: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.titleSmall) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = message?.let {
            { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        },
        leadingContent = symbol?.let { { RowSymbol(it) } },
        trailingContent = trailing ?: if (onClick != null) ({ Symbol("chevron_right", tint = MaterialTheme.colorScheme.outline) }) else null,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun ChoiceRow(
    selected: Boolean,
    title: String,
    supporting: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.titleSmall) },
        modifier = Modifier.selectable(selected, role = Role.RadioButton, enabled = enabled, onClick = onClick),
        supportingContent = supporting?.let {
            { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        },
        leadingContent = { RadioButton(selected, onClick = null, enabled = enabled) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

// The screen's main action: a full-width filled button, at least 48dp tall for an easy touch target.
@Composable
fun PrimaryAction(icon: String, text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) {
        // The icon uses Symbol at 18dp, followed by an 8dp gap before the label.
        Symbol(icon, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

@Composable
fun FinePrint(text: String, modifier: Modifier = Modifier) {
    // Small text in the outline colour, for notes under other content.
    Text(text, modifier, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun SereneDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit = {},
) {
    // usePlatformDefaultWidth = false lets the dialog content fill the screen, so this Box sets
    // the position. imePadding lifts the card above the keyboard, and the card sits at the bottom
    // with a 12dp margin.
    Dialog(onDismissRequest, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().imePadding().padding(12.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Width is capped at 560dp, and height at 85% of the screen height: an 800dp-tall
            // screen gives at most 680dp.
            Surface(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.85f).dp),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
            ) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    title()
                    text()
                    // Buttons are packed to the end with dismiss before confirm. The default
                    // dismissButton draws nothing, so then only the confirm button shows.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        dismissButton()
                        confirmButton()
                    }
                }
            }
        }
    }
}
