/*
 * Opens the single Room database of this library, which holds the task, range and child file
 * tables. The schema is at version 1 and is not exported. The converters store enum columns as
 * Ints and header maps as JSON text.
 */
package com.transsion.base.download.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.constant.DownloadType
import org.json.JSONObject

@Database(
    entities = [DownloadTaskBean::class, DownloadRangeBean::class, DownloadChildFileBean::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(DownloadConverters::class)
abstract class DownloadDatabase : RoomDatabase() {

    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var instance: DownloadDatabase? = null

        /**
         * One database per process, opened on the first call.
         */
        fun getDatabase(context: Context): DownloadDatabase {
            // Double-checked locking: the @Volatile read skips the lock once the database exists,
            // and the second check inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                // applicationContext is passed so the database does not hold on to an Activity or
                // Service context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    DownloadDatabase::class.java,
                    "base_download.db"
                ).build().also { instance = it }
            }
        }
    }
}

/**
 * Enums go in as their value and come back through fromInt, so a stored Int must match one that
 * fromInt knows.
 */
class DownloadConverters {
    @TypeConverter
    fun fromState(state: DownloadState): Int = state.value

    @TypeConverter
    fun toState(value: Int): DownloadState = DownloadState.fromInt(value)

    @TypeConverter
    fun fromType(type: DownloadType): Int = type.value

    @TypeConverter
    fun toType(value: Int): DownloadType = DownloadType.fromInt(value)

    /**
     * Header and extraReport maps are stored as JSON objects.
     */
    @TypeConverter
    fun fromMap(map: HashMap<String, String>?): String? = map?.let { JSONObject(it).toString() }

    /**
     * A null column stays null; for example {"scene":"test"} becomes a HashMap with scene=test,
     * and each value is read with getString.
     */
    @TypeConverter
    fun toMap(json: String?): HashMap<String, String>? = json?.let {
        val jsonObject = JSONObject(it)
        val map = HashMap<String, String>()
        jsonObject.keys().forEach { key -> map[key] = jsonObject.getString(key) }
        map
    }
}
