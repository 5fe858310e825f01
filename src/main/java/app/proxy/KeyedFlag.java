/*
 * Pairs a ConfigValue key with an enabled flag, and equality and hashing both use the key and the
 * flag.
 */
package app.proxy;

public final class KeyedFlag {
    public final ConfigValue key;
    public final boolean enabled;

    public KeyedFlag(ConfigValue key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof KeyedFlag
                && ((KeyedFlag) obj).key.equals(this.key)
                && ((KeyedFlag) obj).enabled == this.enabled;
    }

    @Override
    public final int hashCode() {
        // Multiplies the key hash, XORed with the prime 1000003, by that prime, then XORs in the
        // Boolean hash: 1231 for true, 1237 for false.
        return Boolean.valueOf(this.enabled).hashCode()
                ^ ((this.key.hashCode() ^ 1000003) * 1000003);
    }

}
