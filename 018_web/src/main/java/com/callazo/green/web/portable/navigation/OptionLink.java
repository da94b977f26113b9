package com.callazo.green.web.portable.navigation;

/**
 * One option of a small-text page's menu: the text shown and the address it leads to.
 */
public class OptionLink {

    private String url;
    private String name;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OptionLink)) return false;
        OptionLink that = (OptionLink) o;
        return (url == null ? that.url == null : url.equals(that.url))
                && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        return (url == null ? 0 : url.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return name + " - " + url;
    }
}
