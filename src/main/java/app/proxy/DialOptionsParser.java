package app.proxy;

import org.json.JSONObject;

/**
 * Reads the node's dial options ("da"): enabled, machineSpec, replyMachineSpec, maxPaddingFrac
 * and maxBlockingFrac. A value of the wrong JSON type is unset; no object gives null.
 */
public final class DialOptionsParser {

    public static MaybenotSettings parse(JSONObject options) {
        if (options == null) {
            return null;
        }
        Object enabled = options.opt("enabled");
        Object machineSpec = options.opt("machineSpec");
        Object replyMachineSpec = options.opt("replyMachineSpec");
        Object maxPaddingFrac = options.opt("maxPaddingFrac");
        Object maxBlockingFrac = options.opt("maxBlockingFrac");
        return new MaybenotSettings(
                enabled instanceof Boolean ? (Boolean) enabled : null,
                machineSpec instanceof String ? (String) machineSpec : null,
                replyMachineSpec instanceof String ? (String) replyMachineSpec : null,
                maxPaddingFrac instanceof Number ? ((Number) maxPaddingFrac).doubleValue() : null,
                maxBlockingFrac instanceof Number ? ((Number) maxBlockingFrac).doubleValue() : null);
    }
}
