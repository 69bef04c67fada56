/*
 * Callback delivering the favorite campaign list, or an error signal without details.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

public interface OnGetFavoritesListener {
    void onGetFavorites(List<Campaign> favoriteCampaigns);
    void onGetFavoritesError();
}
