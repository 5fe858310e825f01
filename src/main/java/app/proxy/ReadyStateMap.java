/*
 * Builds a static table of switch case labels, sized to the number of ReadyState constants, that
 * holds 1 to 4 at indices 0 to 3.
 */
package app.proxy;

// Maps ReadyState ordinals to switch case labels.
public abstract class ReadyStateMap {
    public static final int[] $SwitchMap$app$proxy$ReadyState;

    static {
        int[] map = new int[ReadyState.values().length];
        // Each try swallows a NoSuchFieldError from the constant reference, which leaves that slot
        // at its default of zero.
        try {
            ReadyState state = ReadyState.READY;
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ReadyState state = ReadyState.READY;
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ReadyState state = ReadyState.READY;
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ReadyState state = ReadyState.READY;
            map[3] = 4;
        } catch (NoSuchFieldError e) {}
        // The static field is assigned only after every slot is filled.
        $SwitchMap$app$proxy$ReadyState = map;
    }
}
