package app.proxy;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/**
 * Bodies of OutboundBuilder's lazy values, chosen by the number each is built with; all are
 * read from the string table.
 */
public final class LazyInitializer implements Function0 {
    private final int id;

    public LazyInitializer(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke() {
        String[] table = OutboundBuilder.stringTable;
        switch (this.id) {
            case 12:
                // Supported uTLS fingerprint names, the default fingerprint among them.
                return SetsKt.setOf(table[9], table[16], table[17], table[18]);
            case 13:
                // Carrier slugs that turn the F1 filter on.
                return SetsKt.setOf(table[23], table[24], table[25], table[26], table[27]);
            case 14:
                // Tag part between a tier leaf's kind and its node id.
                return table[14];
            default:
                // Tag part after a fallback leaf's running index.
                return table[15];
        }
    }
}
