/*
 * Immutable holder of five campaign strings, set once in the constructor and read through getters;
 * in the screen tests the share fragment's getSharedCampaign() returns one whose title is the
 * campaign's.
 */
package com.pelrivia.sdk.util;

/**
 * What a campaign screen hands to the host's ShareFragment: enough to share the campaign.
 */
public class SharedCampaign {
    /**
     * All five fields are final, so an instance never changes after construction, and any null
     * argument is kept as given.
     */
    private final String type;
    private final String title;
    private final String imageUrl;
    private final String backgroundColor;
    private final String fontColor;

    public SharedCampaign(String type, String title, String imageUrl, String backgroundColor, String fontColor) {
        this.type = type;
        this.title = title;
        this.imageUrl = imageUrl;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }
}
