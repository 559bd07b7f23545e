/*
 * Immutable data for one home-screen card. The constructor stores every value as given without
 * checks, so the type, image and title may each be null or empty, and the adapters that read them
 * have to allow for that.
 */
package com.caldevik.item;

public class ItemHomeContent {

    private final String homeType;
    private final String videoImage;
    private final boolean premium;
    private final String videoTitle;

    public ItemHomeContent(String homeType, String videoImage, boolean premium, String videoTitle) {
        this.homeType = homeType;
        this.videoImage = videoImage;
        this.premium = premium;
        this.videoTitle = videoTitle;
    }

    public String getHomeType() {
        return homeType;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getVideoTitle() {
        return videoTitle;
    }
}
