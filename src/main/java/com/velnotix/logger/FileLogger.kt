/*
 * Appends log text to a UTF-8 file under the app's files directory, named yyMMdd from the date in
 * Shanghai time when the logger is created. log queues each write on the single-thread IO
 * dispatcher and returns at once. flush and close block the caller until their turn on that
 * dispatcher. Writes are buffered in 8 KB, so text reaches the file only on flush, close or a full
 * buffer.
 */
package com.velnotix.logger

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FileLogger(context: Context) : LoggerInterface {
    private val writer: Writer
    private var file:File
    // One task at a time, in call order: writes keep their order, and flush and close come after
    // the writes logged before them.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        val format = SimpleDateFormat("yyMMdd", Locale.CHINESE)
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        // The date is taken once, so a logger kept past midnight keeps writing to the earlier
        // day's file.
        var fileName = format.format(Date())
        file = File(context.filesDir, "./log/$fileName.txt")
        file.parentFile?.mkdirs()
        // The stream opens in append mode, so a restart on the same day adds to the existing file.
        writer = BufferedWriter(
            OutputStreamWriter(
                FileOutputStream(file, true),
                Charsets.UTF_8
            ),
            8 * 1024
        )
    }

    override fun log(string: String) {
        GlobalScope.launch(dispatcher) {
            try {
                writer.write(string)
            } catch (_: IOException) {
                // logged after close
            }
        }
    }

    override fun flush() {
        runBlocking(dispatcher) { writer.flush() }
    }

    override fun close() {
        runBlocking(dispatcher) { writer.close() }
    }
}
