/*
 * Checks small value types: KeyedFlag equality and hashing over both key and flag, the ReadyState
 * lookup array numbering states from 1, and StateBundle's flows, built lazily from the bundle's
 * lists at first read.
 */
package app.proxy

import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ValueTypesTest {
    @Test
    fun keyedFlagsAreEqualByKeyAndStateAndHashAlike() {
        val flag = KeyedFlag(ConfigValue("k"), true)
        assertEquals(flag, KeyedFlag(ConfigValue("k"), true))
        assertEquals(flag.hashCode(), KeyedFlag(ConfigValue("k"), true).hashCode())
        assertNotEquals(flag, KeyedFlag(ConfigValue("k"), false))
        assertNotEquals(flag, KeyedFlag(ConfigValue("j"), true))
    }

    @Test
    fun readyStateMapLabelsEveryStateFromOne() {
        assertArrayEquals(intArrayOf(1, 2, 3, 4), ReadyStateMap.`$SwitchMap$app$proxy$ReadyState`)
    }

    @Test
    fun stateBundleFlowsAreBuiltOnFirstRead() {
        val bundle = StateBundle(listOf("i"), listOf("n"), listOf("v"), listOf("p"), listOf("a"))
        bundle.pendingItems = listOf("p2")
        // pendingItems is replaced before the first read and the flow carries that newer list; a
        // second read returns the same instance.
        val first = bundle.firstFlow.value as StateFlow<*>
        assertEquals(listOf("p2"), first.value)
        assertSame(first, bundle.firstFlow.value)
        assertEquals(listOf("a"), (bundle.secondFlow.value as StateFlow<*>).value)
    }
}
