package ir.brilebex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Today
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom-bar destinations, in the bar's order; back from another tab returns to TODAY. */
enum class Tab(val label: String, val icon: ImageVector) {
    TODAY("امروز", Icons.Rounded.Today),
    MEDS("داروها", Icons.Rounded.Medication),
    REPORT("گزارش", Icons.Rounded.BarChart),
    SETTINGS("تنظیمات", Icons.Rounded.Settings),
}
