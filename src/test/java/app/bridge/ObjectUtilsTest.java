/*
 * Checks that objectsEqual handles nulls on either side and compares values, not references.
 */
package app.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectUtilsTest {

    @Test
    public void nullsAndEqualValues() {
        assertTrue(ObjectUtils.objectsEqual(null, null));
        assertFalse(ObjectUtils.objectsEqual(null, "a"));
        assertFalse(ObjectUtils.objectsEqual("a", null));
        // new String makes a distinct object, so this passes only if equality is by value.
        assertTrue(ObjectUtils.objectsEqual("a", new String("a")));
        assertFalse(ObjectUtils.objectsEqual("a", "b"));
    }
}
