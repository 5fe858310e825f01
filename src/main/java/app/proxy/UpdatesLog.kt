package app.proxy

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.Date

// The updates log in filesDir: one JSON entry a line, written by DefaultLogHandler(filesDir) and
// purged by FilesDirStore.
private const val LOG_FILE = "dev.expo.updates.log"
private val logFileLock = Any()

/** The updates log kept in filesDir. */
class FilesDirStore(filesDir: File) {
    private val file = File(filesDir, LOG_FILE)

    /** Drops the entries older than date, keeps the rest, and tells callback how it went. */
    fun applyUntil(date: Date, callback: (Throwable?) -> Unit) {
        val error = try {
            synchronized(logFileLock) {
                if (file.exists()) {
                    val kept = file.readLines().filter { line ->
                        runCatching { JSONObject(line).getLong("timestamp") >= date.time }.getOrDefault(false)
                    }
                    file.writeText(kept.joinToString("") { it + "\n" })
                }
            }
            null
        } catch (t: Throwable) {
            t
        }
        callback(error)
    }
}

/** The purge's completion: a failed purge fails the call that asked for it. */
class FilesDirCallback : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        if (error != null) throw error
    }

    companion object {
        @JvmField
        val instance = FilesDirCallback()
    }
}

enum class LogCode { None }

enum class LogSeverity(val priority: Int) { Debug(Log.DEBUG) }

object LogMessages {
    /** One log entry as the JSON line the file log keeps. */
    fun format(message: String, code: LogCode, level: LogSeverity, durationMs: Long?, updateId: String?): String =
        JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("message", message)
            .put("code", code.name)
            .put("level", level.name.lowercase())
            .putOpt("duration", durationMs)
            .putOpt("updateId", updateId)
            .toString()
}

interface LogHandler {
    fun log(level: LogSeverity, message: String, cause: Throwable?)
}

/** Logs to logcat under a category, or appends to the updates log in filesDir. */
class DefaultLogHandler private constructor(private val category: String?, private val file: File?) : LogHandler {
    constructor(category: String) : this(category, null)
    constructor(filesDir: File) : this(null, File(filesDir, LOG_FILE))

    override fun log(level: LogSeverity, message: String, cause: Throwable?) {
        if (file == null) {
            Log.println(level.priority, category, message + (cause?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
            return
        }
        synchronized(logFileLock) { file.appendText(message + "\n") }
    }
}

/** Hands each entry to every handler in turn. */
class MultiLogger(private val handlers: List<LogHandler>) {
    fun log(level: LogSeverity, message: String, cause: Throwable?) {
        for (handler in handlers) handler.log(level, message, cause)
    }
}
