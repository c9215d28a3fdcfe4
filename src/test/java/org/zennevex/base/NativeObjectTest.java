package org.zennevex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativeObjectTest {

    @BeforeClass
    public static void load() {
        System.loadLibrary("readercore");
    }

    /** A Java-made object frees its native object once; later deletes find nothing to free. */
    @Test
    public void deleteRunsOnce() {
        ByteVector vector = new ByteVector();
        vector.delete();
        assertTrue(vector.c);
        assertEquals(0, vector.getInstancePointer().a);
        vector.delete();
        assertEquals(0, vector.getInstancePointer().a);
    }

    /** What the native library owns, Java may not delete; finalization leaves it alone. */
    @Test
    public void nativeOwnedObjectRefusesDelete() throws Throwable {
        ByteVector vector = ByteArray.byteVector(new byte[] {1, 2});
        try {
            vector.delete();
            fail();
        } catch (RuntimeException expected) {
        }
        vector.finalize();
        assertEquals(2, ByteArray.byteArray(vector).length);

        StringVector names = new StringVector();
        names.setInstancePointer(names.getInstancePointer(), true);
        try {
            names.delete();
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
