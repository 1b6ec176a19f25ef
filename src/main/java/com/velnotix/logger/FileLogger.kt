package com.velnotix.logger

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileLogger(context: Context) : LoggerInterface {
    private val writer: Writer
    private var file:File

    init {
        val format = SimpleDateFormat("yyMMdd", Locale.CHINESE)
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        var fileName = format.format(Date())
        file = File(context.filesDir, "./log/$fileName.txt")
        var writer: Writer =
            OutputStreamWriter(
                FileOutputStream(file, true),
                Charsets.UTF_8
            )
        if (writer !is BufferedWriter) {
            writer = BufferedWriter(writer, 8 * 1024)
        }
        this.writer = writer
    }

    override fun log(string: String) {
        GlobalScope.launch(Dispatchers.IO) {
            writer.write(string)
        }
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }
}
