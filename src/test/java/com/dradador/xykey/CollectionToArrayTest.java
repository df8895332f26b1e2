/*
 * Checks CollectionToArray's two entry points against collections whose size() disagrees with what
 * their iterator yields. When a non-zero size is reported, the results follow the iterator,
 * growing or trimming the array. When zero is reported, the result is empty even if the iterator
 * has elements.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.util.collections.CollectionToArray;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

/** Plain JUnit: CollectionToArray needs no Android. */
public class CollectionToArrayTest {

    /** A collection whose size() says less (or more) than its iterator yields, as one changing meanwhile does. */
    private static AbstractCollection<Object> sized(int size, Object... elements) {
        // The iterator comes from a fixed list, while size() returns whatever was passed in,
        // independent of it.
        List<Object> list = Arrays.asList(elements);
        return new AbstractCollection<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return list.iterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Test
    public void toArrayGrowsOrTrimsToWhatTheCollectionYields() {
        // Reported 2 but yields 5, so all five are kept; reported 4 but yields 1, so the array is
        // trimmed to one.
        assertArrayEquals(new Object[] {"a", "b", "c", "d", "e"}, CollectionToArray.toArray(sized(2, "a", "b", "c", "d", "e")));
        assertArrayEquals(new Object[] {"a"}, CollectionToArray.toArray(sized(4, "a")));
        // A reported size of zero gives an empty array although the iterator would yield one
        // element.
        assertEquals(0, CollectionToArray.toArray(sized(0, "a")).length);
    }

    @Test
    public void toArrayIntoFillsNullTerminatesOrReplacesTheGivenArray() {
        String[] large = {"x", "x", "x", "x"};
        // The array has room to spare, so it is filled in place and returned as the same instance.
        assertSame(large, CollectionToArray.toArrayInto(sized(2, "a", "b"), large));
        // The slot right after the last element is set to null, and the remaining slot keeps its
        // old "x".
        assertArrayEquals(new String[] {"a", "b", null, "x"}, large);

        // A one-slot array is too small for three elements, so a new array of the same runtime
        // type, String[], is returned.
        Object[] grown = CollectionToArray.toArrayInto(sized(2, "a", "b", "c"), new String[1]);
        assertArrayEquals(new String[] {"a", "b", "c"}, grown);
        assertEquals(String[].class, grown.getClass());

        String[] none = {"x"};
        // Nothing is yielded, so the null terminator lands in the first slot.
        CollectionToArray.toArrayInto(sized(0), none);
        assertNull(none[0]);
    }
}
