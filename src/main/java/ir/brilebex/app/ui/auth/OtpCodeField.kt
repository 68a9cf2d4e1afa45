package ir.brilebex.app.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import ir.brilebex.app.util.Fa

/**
 * The five-digit code field. Persian or Latin digits are handed on as Latin digits, anything else
 * and anything past five is dropped, and an edit that leaves the code as it was is not handed on.
 * With autoSubmit the fifth digit, which the caller submits, also puts the keyboard away.
 */
@Composable
internal fun OtpCodeField(code: String, onCodeChange: (String) -> Unit, enabled: Boolean, isError: Boolean, autoSubmit: Boolean) {
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { RequestFocusEffect(focus) }
    OutlinedTextField(
        value = code,
        onValueChange = { v ->
            val d = Fa.toLatin(v).filter(Char::isDigit).take(5)
            if (d == code) return@OutlinedTextField
            onCodeChange(d)
            if (autoSubmit && d.length == 5) focusManager.clearFocus()
        },
        label = { Text("کد تأیید") },
        enabled = enabled,
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        textStyle = MaterialTheme.typography.headlineSmall.copy(textAlign = TextAlign.Center),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus),
    )
}
