package app.telnetia.data

import androidx.room.ColumnInfo

/** A status together with its row count. */
data class StatusCount(val status: String, @ColumnInfo(name = "count") val cnt: Int)
