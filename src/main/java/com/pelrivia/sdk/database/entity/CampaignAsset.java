package com.pelrivia.sdk.database.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * Deleting a Campaign2 row cascades to its assets. The campaignId index lets that cascade find
 * child rows without scanning the table.
 */
@Entity(foreignKeys = {@ForeignKey(entity = Campaign2.class, parentColumns = "id", childColumns = "campaignId", onDelete = ForeignKey.CASCADE)},
        indices = {@Index("campaignId")})
public class CampaignAsset {
}
