package app.proxy;

import java.util.List;

/**
 * The outbounds built from one tier array, how many of each kind passed validation, and the
 * entries that were skipped (as OutboundFailure).
 */
public final class OutboundResult {
    private final List outbounds;
    public final int realityCount;
    public final int trojanCount;
    private final int hy2Count;
    private final List skipped;

    public OutboundResult(List outbounds, int realityCount, int trojanCount, int hy2Count, List skipped) {
        this.outbounds = outbounds;
        this.realityCount = realityCount;
        this.trojanCount = trojanCount;
        this.hy2Count = hy2Count;
        this.skipped = skipped;
    }

    public final List outbounds() {
        return this.outbounds;
    }

    public final int hy2Count() {
        return this.hy2Count;
    }

    public final List skipped() {
        return this.skipped;
    }
}
