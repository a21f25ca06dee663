/*
 * Provides the shared setting controls. Each one keeps its own remembered value, seeded from
 * `initial` at first composition, and passes every user change to `onChange`. A later `initial` is
 * ignored, so a caller that needs the shown value reseeded from the store must change an enclosing
 * key, as SettingsTab and VehicleForm do.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium)
}

/** A switch row that stores each change through [onChange]. */
@Composable
internal fun SettingSwitch(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    // remember has no key, so a different initial on recomposition does not change the shown
    // state.
    var checked by remember { mutableStateOf(initial) }
    Row(
        Modifier.fillMaxWidth().toggleable(checked) { checked = it; onChange(it) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One choice out of [options], stored through [onChange]. */
@Composable
internal fun <T> SettingChoice(label: String, options: Collection<T>, initial: T, onChange: (T) -> Unit) {
    // Options are compared with ==. An initial value that is not among the options leaves every
    // chip unselected until one is picked.
    var selected by remember { mutableStateOf(initial) }
    Text(label, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { selected = option; onChange(option) },
                label = { Text(option.toString()) }
            )
        }
    }
}

/** A text field that stores every edit through [onChange]. */
@Composable
internal fun SettingField(label: String, initial: String, secret: Boolean = false, onChange: (String) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    OutlinedTextField(
        value = value,
        onValueChange = { value = it; onChange(it) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
