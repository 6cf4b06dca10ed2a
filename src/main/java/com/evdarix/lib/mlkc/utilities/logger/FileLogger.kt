/*
 * Appends timestamped, typed log lines to a per-day text file in the external cache's logs folder,
 * and can bundle that folder into one zip. init stores today's file path in logFilePath and
 * deletes files whose name date is seven or more days old. logToFile must come after init, because
 * a null path makes it skip the file write. Each write runs through a Single and reports its
 * Boolean result on the main thread.
 */
package com.evdarix.lib.mlkc.utilities.logger

import android.content.Context
import android.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileLogger {
    /**
     * Both file naming and expiry parsing use this pattern, so they must stay in step.
     */
    private val fileDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.FRANCE)
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS zzz :: ", Locale.FRANCE)

    /**
     * Stays null until init runs, and also when the external cache directory is unavailable.
     */
    var logFilePath: String? = null

    /**
     * A written line is the timestamp, then this text (for example " ERROR :: "), then the masked
     * message.
     */
    enum class LogType(var type: String) {
        DEBUG(" DEBUG :: "),
        ERROR(" ERROR :: "),
        INFO(" INFO :: "),
        WARNING(" WARNING :: ")
    }

    /**
     * Opens the file in append mode for every entry. On any exception it logs to logcat and
     * returns false instead of throwing.
     */
    private fun writeLogEntry(filePath: String, logType: LogType, log: String): Boolean {
        return try {
            val logStream = FileOutputStream(filePath, true)
            val logWriter = OutputStreamWriter(logStream)

            try {
                logWriter.apply {
                    append(timestampFormat.format(Date()))
                    append(logType.type)
                    append(maskPassword(log))
                    append("\n")
                }
                // Closing the writer flushes its buffered text, and the finally block still closes
                // the raw stream if appending fails.
                logWriter.run { close() }
            } finally {
                logStream.run { close() }
            }

            true
        } catch (e: Exception) {
            Log.e("Exception", "File write failed: $e")
            false
        }
    }

    private fun logWriteSuccess(success: Boolean) {
        Log.e("logToFile", "successful : $success")
    }

    private fun logWriteError(error: Throwable) {
        Log.e("logToFile", "error : ${error.message}")
    }

    /**
     * Builds <externalCache>/logs/logs_of_<package>_<dd-MM-yyyy>.txt, creating the folder and file
     * when absent, and yields null without an external cache dir.
     */
    private fun createLogFilePath(context: Context): String? = context.externalCacheDir?.path?.let {
        File(it).let {
            File("$it/logs").apply { if (!exists()) mkdirs() }
        }.let {
            val packageName = context.packageName

            File(it.path + "/logs_of_" + packageName + "_" + fileDateFormat.format(Date()) + ".txt")
                .apply {
                    if (!exists())
                        try {
                            createNewFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                }
        }.apply {
            Log.e("File Path : ", this.absolutePath)
        }.absolutePath
    }

    /**
     * The date is the ten characters before ".txt", so this depends on the naming in
     * createLogFilePath.
     */
    private fun isExpiredLogFile(file: File): Boolean {
        // The date (dd-MM-yyyy) sits right before the ".txt" extension
        val dateSer = file.name.subSequence(file.name.length - 14, file.name.length - 4)
        Log.e("Date Date Date", dateSer.toString())

        try {
            (fileDateFormat.parse(dateSer.toString()) ?: return true).time.let {
                it - Date().time
            }.let {
                // The difference is the file date's midnight minus now, truncated to whole days. A
                // file dated 7.5 days ago gives -7 and is expired, while one dated 6.9 days ago
                // gives -6 and is kept.
                return TimeUnit.DAYS.convert(it, TimeUnit.MILLISECONDS) <= -7
            }
        } catch (e: ParseException) {
            return true
        }
    }

    /**
     * Returns an empty string when there is no external cache dir or the logs folder holds no
     * files. Otherwise it zips every file in that folder.
     */
    fun getZippedLofFiles(context: Context): String {
        context.externalCacheDir?.path?.let {
            File(it)
        }?.let { cacheFile ->
            return File("$cacheFile/logs").listFiles().let {
                if (it.isNullOrEmpty()) return ""
                else it.mapNotNull { mapIt -> mapIt.absolutePath }.toTypedArray()
            }.let {
                val packageName = context.packageName
                val absolutePath =
                    File(cacheFile.toString() + "logs_of_" + packageName + ".zip").absolutePath

                var origin: BufferedInputStream? = null
                var dest: FileOutputStream
                var out: ZipOutputStream? = null

                try {
                    dest = FileOutputStream(absolutePath)

                    out = ZipOutputStream(BufferedOutputStream(dest))
                    val data = ByteArray(2048)

                    for (i in it.indices) {
                        origin = BufferedInputStream(FileInputStream(it[i] ?: ""), 2048)

                        val entry = ZipEntry(it[i]!!.substring(it[i]!!.lastIndexOf("/") + 1))
                        out.putNextEntry(entry)


                        // Copies each file in 2048-byte chunks until read returns -1.
                        var count = origin.read(data, 0, 2048)
                        while (count != -1) {
                            out.write(data, 0, count)
                            count = origin.read(data, 0, 2048)
                        }
                    }

                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    origin?.run {
                        close()
                    }
                }

                return absolutePath
            }
        }


        return ""
    }

    /**
     * Does nothing when the folder is missing or empty. map only serves to call delete on each
     * expired file.
     */
    private fun deleteExpiredLogFiles(context: Context) {
        context.externalCacheDir?.path?.let {
            File(it)
        }?.let { cacheFile ->
            File("$cacheFile/logs").listFiles().let {
                if (it.isNullOrEmpty()) return

                it.filter { filterIt ->
                    isExpiredLogFile(filterIt)
                }.map { mapIt ->
                    Log.e("FileLogger ", "file to delete :: " + mapIt.name)
                    mapIt.delete()
                }
            }
        }
    }

    /**
     * Only this call sets the path, so a logger kept across midnight keeps writing to the earlier
     * day's file.
     */
    fun init(context: Context) {
        logFilePath = createLogFilePath(context)

        deleteExpiredLogFiles(context)
    }

    /**
     * Masks only the first "password" JSON value, matched up to its closing quote.
     */
    private fun maskPassword(log: String) = when {
        log.contains("password") -> {
            "(?<=\"password\":\")((?:[^\"\\\\]|\\\\.)*)(?=\")".toRegex()
                .replaceFirst(log, "**************")
        }
        else -> log
    }

    fun logToFile(logType: LogType, log: String) {
        Log.e("LogType: $logType", log)

        // subscribeOn puts the write on the io scheduler even though it comes after observeOn.
        logFilePath?.let { path ->
            Single.fromCallable {
                writeLogEntry(path, logType, log)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { this.logWriteSuccess(it) },
                    { this.logWriteError(it) }
                )
        }
    }
}
