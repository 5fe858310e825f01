package app.proxy;

/**
 * A request or node config that cannot be built, named by a short code such as
 * "config_path_empty".
 */
public final class ConfigException extends Exception {

    /** The detail, when there is one, follows the code in the message. */
    public ConfigException(String code, String detail, Throwable cause) {
        super(detail == null ? code : code + ": " + detail, cause);
    }
}
