package com.brimemex.lock.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A group of locks, kept by its UUID.
 */
@Entity(tableName = "groups_table")
data class Group(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
)
