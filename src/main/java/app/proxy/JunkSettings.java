package app.proxy;

/**
 * Junk packet settings of the anytls leg; a null value is unset.
 */
public final class JunkSettings {
    public final Integer junkCount;
    public final Integer junkMinSize;
    public final Integer junkMaxSize;

    public JunkSettings(Integer junkCount, Integer junkMinSize, Integer junkMaxSize) {
        this.junkCount = junkCount;
        this.junkMinSize = junkMinSize;
        this.junkMaxSize = junkMaxSize;
    }
}
