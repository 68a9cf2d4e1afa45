/*
 * Draws one step of a sign-in flow, chosen by s: phone entry, code entry or name entry, stacked in
 * a centred column with 16 dp gaps. No state is owned here. Every value comes in as a hoisted
 * MutableState or MutableIntState, and the same holders are passed on to sendCode, verify and
 * saveName. Field edits, IME Done actions and buttons all route into those three helpers. The only
 * step change made directly in this file is the CODE step's link back to PHONE.
 */
package ir.brilebex.app.ui.auth

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.BackupResponse
import ir.brilebex.app.util.Fa
import kotlinx.coroutines.CoroutineScope

/**
 * The AnimatedContentScope receiver means this can only be called inside an AnimatedContent
 * content lambda, and the body never uses it. s alone picks the branch, while step is only written
 * by the edit-number link and passed to the helpers. phoneText holds the phone field's raw text,
 * whereas phone is what the CODE step displays.
 */
@Composable
private fun AnimatedContentScope.StepContent(
    s: Step,
    scope: CoroutineScope,
    phoneText: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    resendIn: MutableIntState,
    phone: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<Step>,
    token: MutableState<String>,
    syncFailed: MutableState<Boolean>,
    conflict: MutableState<BackupResponse?>,
    name: MutableState<String>,
    onDone: (String) -> Unit,
    repository: Repository,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (s) {
            Step.PHONE -> {
                Badge(Icons.Rounded.PhoneAndroid)
                Text("شماره موبایل خود را وارد کنید", style = MaterialTheme.typography.titleLarge)
                Text(
                    "یک کد ۵ رقمی برایتان پیامک می‌شود. ورود اختیاری است و فقط برای پشتیبان‌گیری ابری و انتقال اطلاعات به گوشی جدید لازم است.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                OutlinedTextField(
                    value = phoneText.value,
                    onValueChange = { phoneText.value = it.take(14); error.value = null },
                    label = { Text("شماره موبایل") },
                    placeholder = { Text("۰۹۱۲۳۴۵۶۷۸۹") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { sendCode(scope, phoneText, error, loading, resendIn, phone, code, step) }),
                    modifier = Modifier.fillMaxWidth(),
                )
                PrimaryButton("دریافت کد", loading.value) { sendCode(scope, phoneText, error, loading, resendIn, phone, code, step) }
            }

            Step.CODE -> {
                // remember keeps one FocusRequester across recompositions. LaunchedEffect(Unit)
                // runs once each time this branch enters composition, after the focusRequester
                // modifier below has been attached.
                val focus = remember { FocusRequester() }
                LaunchedEffect(Unit) { focus.requestFocus() }
                Badge(Icons.Rounded.Lock)
                Text("کد تأیید را وارد کنید", style = MaterialTheme.typography.titleLarge)
                Text("کد ۵ رقمی به ${Fa.toPersian(phone.value)} پیامک شد.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { v ->
                        val d = Fa.toLatin(v).filter(Char::isDigit).take(5)
                        code.value = d
                        error.value = null
                        if (d.length == 5) verify(scope, loading, error, repository, phone, token, onDone, syncFailed, context, conflict, step, code, d)
                    },
                    label = { Text("کد تأیید") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { verify(scope, loading, error, repository, phone, token, onDone, syncFailed, context, conflict, step, code, code.value) }),
                    textStyle = MaterialTheme.typography.headlineSmall.copy(textAlign = TextAlign.Center),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                )
                PrimaryButton("تأیید و ورود", loading.value) { verify(scope, loading, error, repository, phone, token, onDone, syncFailed, context, conflict, step, code, code.value) }
                // While the countdown in resendIn is above zero, only its remaining seconds are
                // shown. At zero a resend link appears, disabled while loading is true.
                if (resendIn.intValue > 0) {
                    Text("ارسال دوباره تا ${Fa.num(resendIn.intValue)} ثانیه دیگر", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    TextButton(
                        onClick = { sendCode(scope, phoneText, error, loading, resendIn, phone, code, step) },
                        enabled = !loading.value,
                    ) { Text("ارسال دوباره کد") }
                }
                // This returns to the phone step and clears the error, but leaves code and
                // phoneText untouched, so old entries reappear.
                TextButton(onClick = { step.value = Step.PHONE; error.value = null }) { Text("ویرایش شماره") }
            }

            Step.NAME -> {
                Badge(Icons.Rounded.Person)
                Text("خوش آمدید!", style = MaterialTheme.typography.titleLarge)
                Text("شما را چه صدا کنیم؟", color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(60); error.value = null },
                    label = { Text("نام شما") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { saveName(scope, name, error, loading, repository, token, onDone, syncFailed, context, conflict) }),
                    modifier = Modifier.fillMaxWidth(),
                )
                PrimaryButton("ادامه", loading.value) { saveName(scope, name, error, loading, repository, token, onDone, syncFailed, context, conflict) }
            }
        }
    }
}
