package com.talredex.Mirivex.Radio.Model;

/**
 * One station of the radio feed: its title, its stream or playlist URL and the name of its image.
 */
public class RadioDetails {

    private String title;
    private String url;
    private String imageName;

    /**
     * Also built from notification extras, where the title and image name may be null.
     */
    public RadioDetails(String title, String url, String imageName) {
        this.title = title;
        this.url = url;
        this.imageName = imageName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageName() {
        return imageName;
    }
}
