package com.talredex.Mirivex.GlobalShare.Model;

/** What a screen shares: a name and its link, with the texts of the email, the SMS and the tweet. */
public class ShareData {

    private String name;
    private String caption;
    private String urlResource;
    private String urlImgThumbnail;
    private String twitterMessage;
    private String emailBody;
    private String emailSubject;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrlResource() {
        return urlResource;
    }

    public void setUrlResource(String urlResource) {
        this.urlResource = urlResource;
    }

    public void setUrlImgThumbnail(String urlImgThumbnail) {
        this.urlImgThumbnail = urlImgThumbnail;
    }

    public String getTwitterMessage() {
        return twitterMessage;
    }

    public void setTwitterMessage(String twitterMessage) {
        this.twitterMessage = twitterMessage;
    }

    /** The name cut to at most maxLength characters, ending in "..." when it was cut. */
    public String getShortenedName(int maxLength) {
        // A null name comes back as null. The result is exactly maxLength long when cut, so
        // maxLength must be at least 3 for a longer name.
        if (name == null || name.length() <= maxLength)
            return name;
        // "Spring Concert Tonight" with maxLength 10 gives "Spring ...".
        return name.substring(0, maxLength - 3) + "...";
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }
}
