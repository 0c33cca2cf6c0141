/*
 * Room database holding the lock and group tables. It hands out one shared, lazily built instance,
 * and both DAOs are obtained from it.
 */
package com.brimemex.lock.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brimemex.lock.model.Group
import com.brimemex.lock.model.LockData

@Database(entities = [LockData::class, Group::class], version = 4, exportSchema = false)
abstract class BauerDatabase : RoomDatabase() {

    companion object {
        private const val name = "bauerDB"
        @Volatile
        private var instance: BauerDatabase? = null

        fun getInstance(context: Context): BauerDatabase {
            if (instance == null) {
                synchronized(this) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each building a database.
                    if (instance == null) instance = buildDatabase(context)
                }
            }
            return instance!!
        }

        private fun buildDatabase(context: Context) : BauerDatabase{
            return Room.databaseBuilder(context, BauerDatabase::class.java, name)
                .fallbackToDestructiveMigration()
                .build()
        }
    }

    abstract fun locksDao() : LocksDao
    abstract fun groupsDao() : GroupsDao

}
