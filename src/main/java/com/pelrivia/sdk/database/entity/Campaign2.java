package com.pelrivia.sdk.database.entity;

import androidx.room.Entity;

/**
 * Room entity. CampaignAsset rows point at its id, so deleting a row here also deletes those
 * assets.
 */
@Entity
public class Campaign2 {
}
