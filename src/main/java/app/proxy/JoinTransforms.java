package app.proxy;

import java.util.Map;

import kotlin.Triple;
import kotlin.jvm.functions.Function1;

/**
 * Element formats for joined marker lists. 28: a leg summary as tag:fingerprint:alpn+alpn;
 * 29: a kind count as kind=count.
 */
public final class JoinTransforms implements Function1 {
    private final int id;

    public JoinTransforms(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object element) {
        if (this.id == 28) {
            Triple summary = (Triple) element;
            return summary.component1() + ":" + summary.component2() + ":"
                    + String.join("+", (Iterable<String>) summary.getThird());
        }
        Map.Entry count = (Map.Entry) element;
        return count.getKey() + "=" + count.getValue();
    }
}
