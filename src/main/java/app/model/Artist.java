/*
 * Mutable bean for one artist's cached details: name, published date, biography and thumbnails in
 * three sizes. Every field starts null and changes only through its setter.
 */
package app.model;

/**
 * Cached information about an artist, stored by ArtistDao.
 */
public class Artist {
    private String name;
    /**
     * Kept as a String; nothing here parses it or checks its format.
     */
    private String publishedDate;
    private String bio;
    /**
     * The big, medium and small thumbnails are separate strings; nothing here links them or checks
     * that they are set.
     */
    private String thumbBig;
    private String thumbMed;
    private String thumbSmall;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getThumbBig() {
        return thumbBig;
    }

    public void setThumbBig(String thumbBig) {
        this.thumbBig = thumbBig;
    }

    public String getThumbMed() {
        return thumbMed;
    }

    public void setThumbMed(String thumbMed) {
        this.thumbMed = thumbMed;
    }

    public String getThumbSmall() {
        return thumbSmall;
    }

    public void setThumbSmall(String thumbSmall) {
        this.thumbSmall = thumbSmall;
    }
}
