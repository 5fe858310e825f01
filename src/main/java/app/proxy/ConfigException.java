package app.proxy;

/**
 * A request or node config that cannot be built, named by a short code such as
 * "config_path_empty".
 */
public final class ConfigException extends Exception {

    /**
     * The bits of defaults leave arguments at their defaults (null): 2 the detail, 4 the cause.
     */
    public ConfigException(String code, String detail, Throwable cause, int defaults) {
        super((defaults & 2) != 0 || detail == null ? code : code + ": " + detail, (defaults & 4) != 0 ? null : cause);
    }
}
