/*
 * Calls keepLocal with a fixed user-facing message, so callers supply only the repository, context
 * and completion callback.
 */
package ir.brilebex.app.ui.auth

import android.content.Context
import ir.brilebex.app.data.Repository

internal suspend fun keepLocalAndReport(
    repo: Repository,
    context: Context,
    onDone: (String) -> Unit,
) {
    keepLocal(
        repo,
        context,
        onDone,
        "اطلاعات این گوشی در فضای ابری ذخیره شد.",
    )
}
