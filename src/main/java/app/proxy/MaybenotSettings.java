package app.proxy;

/**
 * Maybenot padding settings from the node's dial options ("da"); a null value is unset.
 */
public final class MaybenotSettings {
    public final Boolean enabled;
    public final String machineSpec;
    public final String replyMachineSpec;
    public final Double maxPaddingFrac;
    public final Double maxBlockingFrac;

    public MaybenotSettings(Boolean enabled, String machineSpec, String replyMachineSpec, Double maxPaddingFrac, Double maxBlockingFrac) {
        this.enabled = enabled;
        this.machineSpec = machineSpec;
        this.replyMachineSpec = replyMachineSpec;
        this.maxPaddingFrac = maxPaddingFrac;
        this.maxBlockingFrac = maxBlockingFrac;
    }
}
