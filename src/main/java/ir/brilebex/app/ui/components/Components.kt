/*
 * Stateless composables the screens share for cards, medicine badges, small labels, a progress
 * ring and headings. Each takes everything from its arguments and MaterialTheme, so it follows the
 * current colour scheme and type scale and keeps no state of its own. A colour given by the caller
 * is reused at low alpha for the background behind it, so a badge or label and its tint stay the
 * same hue.
 */
package ir.brilebex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.LocalDrink
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.Vaccines
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.MedForm
import ir.brilebex.app.ui.theme.medColor

/** The app's card: rounded, flat, with its content in a padded column. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so a card fills its parent's width
    // unless that modifier fixed a size first; the list screens pass only clickable.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        // The content lambda runs in this Column's scope, which is why it is typed ColumnScope;
        // children get a 16 dp inset and 8 dp between them.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A medicine's form as an icon on a circle of its colour. */
@Composable
fun MedIcon(form: MedForm, color: Int, size: Dp = 44.dp) {
    // medColor turns the stored Int into a Compose Color; the same tint colours the glyph and, at
    // 16% alpha, the circle behind it.
    val tint = medColor(color)
    // The when has no else, so a new MedForm value stops compilation here until it is given an
    // icon; several forms share one glyph.
    val icon = when (form) {
        MedForm.SYRUP -> Icons.Rounded.LocalDrink
        MedForm.DROPS -> Icons.Rounded.WaterDrop
        MedForm.INJECTION -> Icons.Rounded.Vaccines
        MedForm.INHALER -> Icons.Rounded.Air
        MedForm.CREAM, MedForm.OTHER -> Icons.Rounded.MedicalServices
        MedForm.TABLET, MedForm.CAPSULE, MedForm.SACHET -> Icons.Rounded.Medication
    }
    Box(
        Modifier.size(size).background(tint.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 55% of the circle, e.g. 24.2 dp for the default 44 dp; the form's label
        // is read out as its content description.
        Icon(icon, contentDescription = form.label, tint = tint, modifier = Modifier.size(size * 0.55f))
    }
}

/** A small rounded label in [color], with an optional leading icon. */
@Composable
fun Pill(text: String, color: Color, icon: ImageVector? = null) {
    // The background is drawn before the padding, so it covers the padded area, and CircleShape on
    // a wide box gives fully round ends at any text length.
    Row(
        Modifier.background(color.copy(alpha = 0.14f), CircleShape).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        if (icon != null) Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

/** A circular progress ring, [progress] from 0 to 1, with [content] in its centre. */
@Composable
fun ProgressRing(
    progress: Float,
    size: Dp,
    trackColor: Color,
    strokeWidth: Dp = 10.dp,
    content: @Composable () -> Unit = {},
) {
    // The filled arc always uses the theme's primary colour; only the track colour comes from the
    // caller.
    val color = MaterialTheme.colorScheme.primary
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val stroke = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round)
            // The stroke is centred on the arc's path, so half its width is inset on each side to
            // keep it inside the canvas; e.g. a 72 dp ring with a 10 dp stroke draws a 62 dp arc
            // from (5, 5) dp.
            val inset = strokeWidth.toPx() / 2
            val arcSize = Size(this.size.width - 2 * inset, this.size.height - 2 * inset)
            val topLeft = Offset(inset, inset)
            drawArc(trackColor, 0f, 360f, false, topLeft, arcSize, style = stroke)
            // It starts at -90°, the top, and sweeps clockwise; progress is clamped, so 0.25
            // sweeps 90° and 1.4 sweeps the full 360°.
            drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, topLeft, arcSize, style = stroke)
        }
        // content is composed after the Canvas, so it sits over the ring's centre.
        content()
    }
}

/** A section heading above a group of cards. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}
