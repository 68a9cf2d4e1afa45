package ir.brilebex.app.ui.settings

import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.CloudSync

/** The "back up now" cloud action for runCloud: uploads the data and returns the message shown. */
class CloudSyncBlock(private val repo: Repository) : suspend () -> String {
    override suspend fun invoke(): String {
        CloudSync.upload(repo)
        return "پشتیبان ابری ذخیره شد."
    }
}
