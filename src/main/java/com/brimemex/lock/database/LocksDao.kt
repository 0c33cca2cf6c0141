/*
 * Room access to stored locks, either as one-off suspend reads or as LiveData that re-emits the
 * whole list whenever the table changes.
 */
package com.brimemex.lock.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brimemex.lock.model.LockData

@Dao
interface LocksDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLock(lockData: LockData) : Long

    @Delete
    suspend fun deleteLock(lockData: LockData)

    /**
     * This is not a suspend call, so it blocks the calling thread. LIKE treats any % or _ in
     * lockId as a wildcard.
     */
    @Query("SELECT * FROM locks_table WHERE id LIKE :lockId")
    fun getLock(lockId: String) : LockData?

    @Query("SELECT * FROM locks_table")
    suspend fun getLocks() : List<LockData>

    @Query("SELECT * FROM locks_table")
    fun getLocksAsync() : LiveData<List<LockData>>

}
