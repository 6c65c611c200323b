/*
 * Writes one object with ParcelWriter, fields 1 to 7 of several types, and reads it back with
 * SafeParcelReader to show that both agree on field headers and on the object's size header. The
 * start returned by beginHeader must be passed to endHeader, which completes the size that
 * validateObjectHeader checks.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    @Test
    public void fieldsReadBackWithSafeParcelReader() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginHeader(p);
        ParcelWriter.writeInt(p, 1, 42);
        ParcelWriter.writeString(p, 2, "stamp", false);
        // A null Boolean with the write-null flag set still gets a field, which the reader returns
        // as null. The null string with the flag clear writes nothing at all.
        ParcelWriter.writeBooleanObject(p, 3, null, true);
        ParcelWriter.writeString(p, 4, null, false);
        ParcelWriter.writeIntArray(p, 5, new int[]{7, 8}, false);
        ParcelWriter.writeStringList(p, 6, Arrays.asList("a", "b"), false);
        ParcelWriter.writeLong(p, 7, 1L << 40);
        ParcelWriter.endHeader(p, start);
        // Rewound so the reader starts at the object header.
        p.setDataPosition(0);

        int end = SafeParcelReader.validateObjectHeader(p);
        int h = SafeParcelReader.readHeader(p);
        assertEquals(1, SafeParcelReader.getFieldId(h));
        assertEquals(42, SafeParcelReader.readInt(p, h));
        assertEquals("stamp", SafeParcelReader.createString(p, SafeParcelReader.readHeader(p)));
        h = SafeParcelReader.readHeader(p);
        assertEquals(3, SafeParcelReader.getFieldId(h));
        assertNull(SafeParcelReader.readBooleanObject(p, h));
        // field 4 was null and not written
        h = SafeParcelReader.readHeader(p);
        assertEquals(5, SafeParcelReader.getFieldId(h));
        assertArrayEquals(new int[]{7, 8}, SafeParcelReader.createIntArray(p, h));
        assertEquals(Arrays.asList("a", "b"), SafeParcelReader.createStringList(p, SafeParcelReader.readHeader(p)));
        assertEquals(1L << 40, SafeParcelReader.readLong(p, SafeParcelReader.readHeader(p)));
        // Reading every field must land exactly on the end the object header announced, which
        // shows the size written by endHeader is right.
        assertEquals(end, p.dataPosition());
        p.recycle();
    }
}
