package model;

/**
 * One image found by the online art search.
 */
public class ImageSearchResult {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
