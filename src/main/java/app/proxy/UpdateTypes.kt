package app.proxy

import android.app.ActivityThread
import android.content.pm.PackageInstaller
import java.util.concurrent.CopyOnWriteArrayList

/** The system package installer that verified APKs are installed through. */
class PackageInstallerHelper(private val installer: PackageInstaller)

/** Install results go to every listener here; ReliableUpdateModule adds its own while it lives. */
object InstallListeners {
    val listeners = CopyOnWriteArrayList<(InstallEvent) -> Unit>()
}

sealed class InstallEvent {
    class State(val state: String, val errorCode: String?, val detail: String?) : InstallEvent()

    /** The installer waits for the user to confirm. */
    object PendingUser : InstallEvent()
}

/** What ReliableUpdateModule emits to JS; the optional fields are left out when null. */
data class UpdateState(
    val state: String,
    val progress: Double? = null,
    val errorCode: String? = null,
    val detail: String? = null,
    val fallbackUrl: String? = null,
)

// Handles of the disabled updater's download and verification; the module only holds them.
class UpdateRuntime
class VerifiedApk
class VerifiedDescriptor
class DownloadProgress

sealed class InstallPermission
object PermissionRequired : InstallPermission()
object PermissionGranted : InstallPermission()

/** Whether this app may install packages ("install unknown apps"), asked of the running app. */
fun UnknownSourcesCheck(): InstallPermission =
    if (ActivityThread.currentApplication()?.packageManager?.canRequestPackageInstalls() == true) PermissionGranted
    else PermissionRequired
