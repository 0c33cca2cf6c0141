/*
 * Suspend Room calls for stored groups. Inserting a group whose key already exists overwrites that
 * row, and the returned Long is its row id.
 */
package com.brimemex.lock.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brimemex.lock.model.Group

@Dao
interface GroupsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: Group) : Long

    @Delete
    suspend fun deleteGroup(group: Group)

    @Query("SELECT * FROM groups_table")
    suspend fun getGroups() : List<Group>
}
