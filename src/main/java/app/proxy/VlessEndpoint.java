package app.proxy;

/**
 * A host and port to dial. Equal hosts and ports make equal endpoints, so duplicates can be
 * dropped.
 */
public final class VlessEndpoint {
    public final String host;
    public final int port;

    public VlessEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof VlessEndpoint
                && ((VlessEndpoint) obj).host.equals(this.host)
                && ((VlessEndpoint) obj).port == this.port;
    }

    @Override
    public final int hashCode() {
        return this.host.hashCode() * 31 + this.port;
    }
}
