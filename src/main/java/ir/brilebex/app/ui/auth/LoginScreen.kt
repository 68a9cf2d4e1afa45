/*
 * Runs a phone-number login in up to three steps: the phone step checks and normalizes the number
 * and asks for a one-time code, the code step verifies a five-digit code, and a name step appears
 * when the account has no name yet. The screen keeps every piece of flow state as remembered
 * MutableState holders and passes them to the top-level helpers, which launch coroutines on the
 * screen's scope and write their results back into that state. Once a token exists, finish fetches
 * the cloud backup and then keeps the local data, imports the backup, or raises a conflict dialog
 * for the user to decide. An account stays not ready until markReady runs, and leaving the flow
 * before then removes it from the Repository.
 */
package ir.brilebex.app.ui.auth

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.Account
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.Api
import ir.brilebex.app.net.ApiException
import ir.brilebex.app.net.BackupResponse
import ir.brilebex.app.net.CloudSync
import ir.brilebex.app.util.Fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Normalize user input to 09xxxxxxxxx (null if it does not look like an Iranian mobile). */
fun normalizePhone(input: String): String? {
    // The input first passes through Fa.toLatin, and then only digits and plus signs survive, so
    // spaces, dashes and parentheses are gone before the prefix checks.
    val d = Fa.toLatin(input).filter { it.isDigit() || it == '+' }
    // Each branch rewrites one longer or shorter form to a leading zero; for example "+98 912 345
    // 6789" filters to "+989123456789", loses "+98" and gains "0", giving "09123456789".
    val n = when {
        d.startsWith("+98") -> "0" + d.drop(3)
        d.startsWith("0098") -> "0" + d.drop(4)
        // The length checks rewrite a bare "98" or "9" prefix only when the rest fits a full
        // number: "989123456789" has 12 digits and becomes "09123456789", and "9123456789" has 10
        // and becomes the same through the next branch.
        d.length == 12 && d.startsWith("98") -> "0" + d.drop(2)
        d.length == 10 && d.startsWith("9") -> "0" + d
        else -> d
    }
    // Anything that is not exactly "09" followed by nine digits yields null, including a plus sign
    // left in the middle or a number with extra digits.
    return if (Regex("^09\\d{9}$").matches(n)) n else null
}

// --- flow helpers -------------------------------------------------------

internal fun leave(repo: Repository, scope: CoroutineScope, onBack: () -> Unit) {
    val account = repo.current.account
    // An account that exists but is not ready was created by verify and never finished, so it is
    // removed rather than left half set up, while a ready account is kept; the removal runs in a
    // coroutine, so onBack does not wait for it.
    if (account != null && !account.ready) scope.launch { repo.setAccount(null) }
    onBack()
}

/**
 * Marks the current account as done with onboarding inside a single repo.update; if there is no
 * account, the data keeps a null account.
 */
internal suspend fun markReady(repo: Repository, lastBackupAt: Long?) {
    repo.update { d ->
        d.copy(
            account = d.account?.let {
                // A null lastBackupAt keeps the account's previous timestamp, which is what
                // happens when keepLocal calls this.
                it.copy(
                    lastBackupAt = lastBackupAt ?: it.lastBackupAt,
                    ready = true
                )
            }
        )
    }
}

/**
 * Keeps this device's data as the account's copy; the account is marked ready before the upload,
 * so a failed upload still leaves the login complete.
 */
internal suspend fun keepLocal(repo: Repository, context: Context, onDone: (String) -> Unit, msg: String) {
    markReady(repo, null)
    try {
        CloudSync.upload(repo)
    } catch (_: ApiException) {
        // Only ApiException is caught; the upload is then passed to CloudSync.schedule with the
        // context, and onDone still runs with the given message.
        CloudSync.schedule(context)
    }
    onDone(msg)
}

/**
 * Runs once the user has a token and a name, and decides which data the account keeps by comparing
 * the server backup with the local medicines list.
 */
internal suspend fun finish(
    repo: Repository,
    onDone: (String) -> Unit,
    syncFailed: MutableState<Boolean>,
    token: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    conflict: MutableState<BackupResponse?>,
) {
    // Cleared first so that a retry starts clean; it turns true again only if the backup fetch
    // fails.
    syncFailed.value = false
    val backup = try {
        Api.getBackup(token.value)
    } catch (e: ApiException) {
        error.value = e.persian
        // After a failed fetch the account stays not ready; syncFailed switches on the retry
        // button, hides the edit-number button, and makes Back leave instead of stepping back.
        syncFailed.value = true
        return
    }
    when {
        // With no server backup there is nothing to merge, so the local data is kept and uploaded.
        backup == null -> keepLocal(repo, context, onDone, "وارد شدید. اطلاعات شما در فضای ابری ذخیره می‌شود.")
        // Both sides hold data, so nothing is overwritten; setting conflict shows the dialog in
        // LoginScreen, and the flow waits there for the user's choice.
        repo.current.medicines.isNotEmpty() -> conflict.value = backup
        else -> {
            // The device has no medicines, so the backup is imported and its updatedAt becomes the
            // account's lastBackupAt.
            repo.importJson(backup.data)
            markReady(repo, backup.updatedAt)
            onDone("وارد شدید و اطلاعات قبلی شما بازیابی شد.")
        }
    }
}

/**
 * Checks the typed number synchronously and then requests a code in a coroutine, while loading
 * disables the button during the request.
 */
internal fun sendCode(
    scope: CoroutineScope,
    phoneText: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    resendIn: MutableIntState,
    phone: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<Step>,
) {
    val normalized = normalizePhone(phoneText.value)
    // An invalid number sets a message and returns without changing loading or launching anything.
    if (normalized == null) {
        error.value = "شماره موبایل را درست وارد کنید؛ مثلاً ۰۹۱۲۳۴۵۶۷۸۹"
        return
    }
    loading.value = true
    error.value = null
    scope.launch {
        try {
            // The server's reply is the resend cooldown in seconds; it also starts LoginScreen's
            // ticker.
            resendIn.intValue = Api.sendOtp(normalized)
            // phone changes only on success, so the cooldown check below compares against the
            // number that last received a code.
            phone.value = normalized
            code.value = ""
            // code is cleared before switching steps so that an old code entered for an earlier
            // number does not show in the field.
            step.value = Step.CODE
        } catch (e: ApiException) {
            // The exception's Persian message appears under the form; the step stays on the phone
            // step unless the cooldown case below applies.
            error.value = e.persian
            // Code already sent to this number: stay on the code step.
            if (e.code == "cooldown" && phone.value == normalized) step.value = Step.CODE
        } finally {
            // This runs after both success and failure, so the button is always enabled again.
            loading.value = false
        }
    }
}

/**
 * Called on every change to the code field, but it acts only once the value has five characters.
 */
internal fun verify(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: Repository,
    phone: MutableState<String>,
    token: MutableState<String>,
    onDone: (String) -> Unit,
    syncFailed: MutableState<Boolean>,
    context: Context,
    conflict: MutableState<BackupResponse?>,
    step: MutableState<Step>,
    code: MutableState<String>,
    value: String,
) {
    // The loading check stops a second request if the field changes while a verification is still
    // running.
    if (value.length != 5 || loading.value) return
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val res = Api.verifyOtp(phone.value, value)
            token.value = res.token
            // The account is saved with ready false right away, so leave removes it if the user
            // backs out before finish completes.
            repo.setAccount(Account(res.user.phone, res.token, ready = false))
            // A blank name on the server sends the user to the name step, where saveName later
            // calls finish; otherwise finish runs at once.
            if (res.user.name.isBlank()) {
                step.value = Step.NAME
            } else {
                // Prefill the local name from the account.
                repo.updateSettings { it.copy(name = res.user.name) }
                // finish runs inside this try, so loading stays true through the backup fetch and
                // any import.
                finish(repo, onDone, syncFailed, token, error, context, conflict)
            }
        } catch (e: ApiException) {
            error.value = e.persian
            // A rejected code is cleared so that the user can type a new one.
            code.value = ""
        } finally {
            loading.value = false
        }
    }
}

/**
 * Saves the trimmed name to the server and to local settings, then continues to finish with the
 * same token.
 */
internal fun saveName(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    repo: Repository,
    token: MutableState<String>,
    onDone: (String) -> Unit,
    syncFailed: MutableState<Boolean>,
    context: Context,
    conflict: MutableState<BackupResponse?>,
) {
    val trimmed = name.value.trim()
    // A name made only of whitespace counts as empty and is rejected before any network call.
    if (trimmed.isEmpty()) {
        error.value = "نام خود را وارد کنید."
        return
    }
    loading.value = true
    error.value = null
    scope.launch {
        try {
            // The local setting is written only after the server accepts the name; an ApiException
            // skips both the setting and finish.
            Api.setName(token.value, trimmed)
            repo.updateSettings { it.copy(name = trimmed) }
            finish(repo, onDone, syncFailed, token, error, context, conflict)
        } catch (e: ApiException) {
            error.value = e.persian
        } finally {
            loading.value = false
        }
    }
}

/**
 * Holds every piece of flow state across recompositions with remember and passes the holders to
 * the helpers above, which update them from coroutines on rememberCoroutineScope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onDone: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val repo = Repository.get(context)
    val scope = rememberCoroutineScope()

    val step = remember { mutableStateOf(Step.PHONE) }
    val phoneText = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Starts from the locally saved name, so the name step opens already filled in.
    val name = remember { mutableStateOf(repo.current.settings.name) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The number of seconds left before another code can be requested; 0 means a resend is
    // allowed.
    val resendIn = remember { mutableIntStateOf(0) }
    // Holds the token from verifyOtp, which finish and saveName read for later API calls.
    val token = remember { mutableStateOf("") }
    // Non-null while the user must choose between the server backup and the data on this device.
    val conflict = remember { mutableStateOf<BackupResponse?>(null) }
    // True only after finish could not fetch the backup; it controls Back, the retry button, the
    // edit-number button and autoSubmit on the code field.
    val syncFailed = remember { mutableStateOf(false) }

    // Resend cooldown ticker.
    LaunchedEffect(resendIn.intValue > 0) {
        // The effect is keyed on whether the cooldown is running, so it starts when resendIn goes
        // from 0 to a positive value; a reply of 60 counts down to 0 over about 60 seconds, which
        // flips the key and ends the loop.
        while (resendIn.intValue > 0) {
            delay(1000)
            resendIn.intValue -= 1
        }
    }

    // Back: step back / leave; never silently strand a partially-onboarded account.
    BackHandler {
        // Stepping back is allowed only from the code step before any sync failure; after a
        // failure the account already exists, so Back goes through leave, which removes the
        // account while it is not ready.
        if (step.value == Step.CODE && !syncFailed.value) {
            step.value = Step.PHONE
            error.value = null
        } else {
            leave(repo, scope, onBack)
        }
    }

    // --- UI -----------------------------------------------------------------

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ورود به حساب دارویار") },
                navigationIcon = { LoginScreenBackIcon(repo, scope, onBack, step, syncFailed, error) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shows the content for the current step and animates the change whenever step
            // changes.
            AnimatedContent(targetState = step.value, label = "step") { s ->
                // AnimatedContent stacks what it holds; the Column lays a step's parts out.
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    when (s) {
                        Step.PHONE -> {
                            Badge(Icons.Outlined.CloudUpload)
                            Text(
                                "ذخیره ایمن اطلاعات داروها",
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(
                                "با ورود، فهرست داروها و یادآورهای شما در فضای ابری نگه‌داری می‌شود تا با خرابی یا تعویض گوشی هم از بین نرود. داده‌های حساس خود را اضافه نکنید؛ ذخیره‌سازی روی سرویس ابری است.",
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            OutlinedTextField(
                                value = phoneText.value,
                                onValueChange = {
                                    phoneText.value = it
                                    error.value = null
                                },
                                label = { Text("شماره موبایل") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                leadingIcon = { Icon(Icons.Outlined.Smartphone, contentDescription = null) },
                                isError = error.value != null
                            )
                            PrimaryButton("دریافت کد تأیید", loading.value) { SendCodeAction(scope, phoneText, error, loading, resendIn, phone, code, step) }
                        }

                        Step.CODE -> {
                            Badge(Icons.Outlined.Sms)
                            Text("کد ۵ رقمی ارسال شده را وارد کنید")
                            Text(
                                Fa.toPersian(phone.value),
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Every edit goes to verify, which ignores the value until it has five
                            // characters.
                            OtpCodeField(
                                code = code.value,
                                onCodeChange = {
                                    code.value = it
                                    error.value = null
                                    verify(scope, loading, error, repo, phone, token, onDone, syncFailed, context, conflict, step, code, it)
                                },
                                enabled = !loading.value,
                                isError = error.value != null,
                                autoSubmit = syncFailed.value
                            )
                            // Enabled only when the cooldown has run out and no request is
                            // running.
                            TextButton(
                                enabled = resendIn.intValue == 0 && !loading.value,
                                onClick = {
                                    code.value = ""
                                    ResendCodeAction(scope, phoneText, error, loading, resendIn, phone, code, step)
                                }
                            ) {
                                Text(
                                    if (resendIn.intValue > 0) "ارسال دوباره پس از ${Fa.num(resendIn.intValue)} ثانیه"
                                    else "ارسال دوباره کد"
                                )
                            }
                            // Hidden after a sync failure, because the number is already verified
                            // and an account exists.
                            if (!syncFailed.value) {
                                OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        step.value = Step.PHONE
                                        error.value = null
                                    }
                                ) { Text("اصلاح شماره") }
                            }
                        }

                        Step.NAME -> {
                            Badge(Icons.Outlined.Person)
                            Text("این نام نمایش داده می‌شود")
                            OutlinedTextField(
                                value = name.value,
                                onValueChange = {
                                    name.value = it
                                    error.value = null
                                },
                                label = { Text("نام شما") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                leadingIcon = { Icon(Icons.Outlined.Badge, contentDescription = null) },
                                isError = error.value != null
                            )
                            PrimaryButton("ادامه", loading.value) { SaveNameAction(scope, name, error, loading, repo, token, onDone, syncFailed, context, conflict) }
                        }
                    }
                }
            }

            // One shared error line serves every step, and the field handlers clear it on each
            // edit.
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }

            // Shown only after finish failed to fetch the backup; loading is set before the launch
            // so the button shows its spinner at once.
            if (syncFailed.value) {
                PrimaryButton("تلاش دوباره", loading.value) {
                    loading.value = true
                    scope.launch {
                        FinishLoginEffect(repo, onDone, syncFailed, token, error, context, conflict, loading)
                    }
                }
            }
        }
    }

    // Account has an existing backup and this device also has data — user must choose.
    conflict.value?.let { backup ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("روی حساب شما پشتیبانی وجود دارد") },
            text = {
                Text(
                    "روی حساب شما پشتیبانی از ${Fa.dateTime(backup.updatedAt)} هست، و روی این گوشی هم دارو ثبت شده. کدام نگه داشته شود؟"
                )
            },
            confirmButton = {
                LoginScreenConflictButton(scope, repo, backup, onDone, conflict) { Text("اطلاعات پشتیبانی") }
            },
            dismissButton = {
                TextButton(onClick = {
                    conflict.value = null
                    scope.launch {
                        // conflict is cleared before this launch, so the dialog closes first;
                        // because onDismissRequest does nothing, this button and the confirm
                        // button are the only ways out of the dialog.
                        keepLocalAndReport(repo, context, onDone)
                    }
                }) { Text("داده این گوشی") }
            }
        )
    }
}

/**
 * Draws the icon centered in an 84 dp circle filled with the primary container color.
 */
@Composable
internal fun Badge(icon: ImageVector) {
    Box(
        modifier = Modifier
            .size(84.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * A full-width 52 dp button that is disabled while loading and shows a spinner in place of its
 * label, so repeated taps during a request are ignored.
 */
@Composable
internal fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = !loading
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp, color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text(text)
        }
    }
    Spacer(Modifier.height(0.dp))
}
