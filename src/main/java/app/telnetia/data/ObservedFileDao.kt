package app.telnetia.data

import androidx.room.Dao

/**
 * What [TelnetiaDatabase.observed] hands out. [ObservedFile] is a value (a uri and when it was
 * seen), not a table, and no caller queries through this DAO, so it declares nothing.
 */
@Dao
interface ObservedFileDao
