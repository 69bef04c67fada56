package com.pelrivia.sdk.database.entity;

import androidx.room.Entity;

/**
 * Room entity with no foreign keys, so campaign deletions never remove its rows.
 */
@Entity
public class CacheEntry {
}
