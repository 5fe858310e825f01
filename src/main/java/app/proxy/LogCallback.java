package app.proxy;

/**
 * Receives each log line and marker the builder hands back to the app.
 */
public interface LogCallback {
    void invoke(String line);
}
