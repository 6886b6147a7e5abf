package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types;

/**
 * Base URL.
 */
public abstract class BaseUrl {
    protected static int TYPE = 0;
    protected static int EMPTY = 1;
    protected String urlString = null;

    /**
     * validate() runs here, before the subclass constructor body, and its result is discarded.
     */
    protected BaseUrl(String url) {
        this.urlString = url;
        validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Compares string forms with another BaseUrl; objects of other types never count as
        // equal.
        boolean result = false;
        if (o instanceof BaseUrl) {
            if (this.toString() != null) {
                if (this.toString().equals(o.toString())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.urlString != null ? this.urlString.hashCode() : 0;
    }

    protected String getUrlPart(int item) {
        String result = null;
        if (this.urlString == null) {
            result = null;
        } else {
            String[] urlParts = this.urlString.split("/");
            if (urlParts.length > item) {
                result = urlParts[item];
                // the scheme part keeps its trailing ':'
                if (item == TYPE) {
                    result = result.substring(0, result.length() - 1);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return this.urlString != null ? this.urlString : "";
    }

    /**
     * Validates the URL.
     *
     * @return true if the URL is valid.
     */
    public abstract boolean validate();
}
