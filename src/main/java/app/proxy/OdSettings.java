package app.proxy;

/**
 * ODoH settings from the node's "od" object: proxy URL ("pu"), target URL ("tu") and "en".
 */
public final class OdSettings {
    public final String proxyUrl;
    public final String targetUrl;
    public final boolean enabled;

    public OdSettings(String proxyUrl, String targetUrl, boolean enabled) {
        this.proxyUrl = proxyUrl;
        this.targetUrl = targetUrl;
        this.enabled = enabled;
    }
}
