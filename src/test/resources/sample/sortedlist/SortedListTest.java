/*
 * Sample JUnit suite fed to the instrumenter and the queries. It declares SortedList variables at
 * method level, in a try block, in a nested try and in a loop body. assertSorted is a helper
 * without @Test whose assertions count as reachable from testInsert.
 */
package sortedlist;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SortedListTest {

    @Test
    public void testInsert() {
        SortedList list = new SortedList();
        list.insert(3);
        assertTrue(list.size == 1);
        assertSorted(list);
    }

    @Test
    public void testTry() {
        sortedlist.SortedList other = new sortedlist.SortedList();
        try {
            SortedList inner = new SortedList();
            inner.insert(1);
        } catch (RuntimeException e) {
        }
        // SortedList declares no toString, so this call can't be resolved within the sample
        // folder.
        assertEquals("a", other.toString());
    }

    @Test
    public void testBlocks() {
        try {
            SortedList list = new SortedList();
        } catch (RuntimeException e) {
        }
        try {
            try {
                SortedList list = new SortedList();
            } finally {
            }
        } catch (RuntimeException e) {
        }
        for (int i = 0; i < 2; i++) {
            SortedList list = new SortedList();
        }
    }

    void assertSorted(SortedList list) {
        assertTrue(list.repOK());
        assertEquals(1, list.size);
    }
}
