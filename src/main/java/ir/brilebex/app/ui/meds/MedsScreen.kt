/*
 * Lists every medicine as a tappable card straight from the AppData it is given, and shows an add
 * prompt when there are none. Each card shows name and strength, dose text, a schedule line from
 * scheduleSummary and status pills; a tap hands the medicine's id to onOpenMed. The empty prompt
 * is shared with the Today tab.
 */
package ir.brilebex.app.ui.meds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.AppData
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.components.MedIcon
import ir.brilebex.app.ui.components.Pill
import ir.brilebex.app.util.Fa
import java.time.LocalDate

/** Meds tab: every medicine with its dose and schedule; a tap opens it for editing. */
@Composable
fun MedsScreen(data: AppData, onAdd: () -> Unit, onOpenMed: (String) -> Unit, padding: PaddingValues) {
    // Read on each recomposition, not remembered; isFinished is judged against this date, so a
    // card changes across midnight only when the list recomposes.
    val today = LocalDate.now()
    // Scaffold padding is added to rather than replaced, so cards clear the bars; the larger 88 dp
    // bottom margin leaves room below the last card.
    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp,
            top = padding.calculateTopPadding() + 8.dp,
            bottom = padding.calculateBottomPadding() + 88.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The prompt is an extra item; items below then adds nothing because the list is empty.
        if (data.medicines.isEmpty()) item { EmptyMeds(onAdd) }
        // Keying by id keeps each card's state with its medicine as the list changes; ids must be
        // unique, as LazyColumn rejects duplicate keys.
        items(data.medicines, key = { it.id }) { m ->
            AppCard(modifier = Modifier.clickable { onOpenMed(m.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MedIcon(form = m.form, color = m.color)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A blank strength leaves just the name, with no trailing space.
                        Text(
                            if (m.strength.isBlank()) m.name else "${m.name} ${Fa.toPersian(m.strength)}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(m.doseText, style = MaterialTheme.typography.bodyMedium)
                        Text(scheduleSummary(m), color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The pills are independent: a medicine that is paused, finished and
                            // low on stock shows all three.
                            if (m.paused) Pill("متوقف", MaterialTheme.colorScheme.outline)
                            if (m.isFinished(today)) Pill("دوره تمام شده", MaterialTheme.colorScheme.tertiary)
                            // The !! assumes isLowStock is true only when stock is non-null; a
                            // null stock here would throw.
                            if (m.isLowStock) Pill("موجودی کم: ${Fa.amount(m.stock!!)}", MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}

/** The empty state of Today and Meds: no medicine yet, and the button that adds the first. */
@Composable
internal fun EmptyMeds(onAdd: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("هنوز دارویی ثبت نکرده‌اید", style = MaterialTheme.typography.titleMedium)
        Text(
            "داروهایتان را اضافه کنید تا سر وقت یادآوری شوند.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // onAdd belongs to the caller, so each tab decides how adding a medicine opens.
        Button(onClick = onAdd) { Text("افزودن دارو") }
    }
}
