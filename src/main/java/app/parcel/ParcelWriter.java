/*
 * Writes fields into an Android Parcel as tagged records, each starting with an int whose low 16
 * bits hold the field id and whose high 16 bits hold a payload size. Fixed-size values put their
 * size straight into that int. Variable-size values (strings, bundles, binders, arrays,
 * parcelables) put 0xFFFF in the high bits and write a placeholder size, then the payload, then
 * seek back to store the real byte count. A caller brackets its fields with beginHeader and
 * endHeader, passing back the position beginHeader returned. Null values are skipped, or written
 * as a header with size 0 when writeWhenNull is true.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter
{
    /**
     * startPos is the position just after the placeholder, so startPos - 4 is the placeholder
     * itself, and the stored size counts payload bytes only. For example, startPos 8 and end 28
     * store 20 at offset 4. The position is then restored to the end so later writes append after
     * the payload.
     */
    private static void finishVariableHeader(Parcel parcel, int startPos) {
        // Go back and write the size
        final int parcelEndPos = parcel.dataPosition();
        parcel.setDataPosition(startPos - 4);
        parcel.writeInt(parcelEndPos - startPos);
        parcel.setDataPosition(parcelEndPos);
    }

    /**
     * Opens an outer variable-size record with the fixed id 20293. The returned position must be
     * handed to endHeader after every field is written, so the outer size covers all of them.
     */
    public static int beginHeader(Parcel dest) {
        return startVariableHeader(dest, 20293);
    }

    public static void endHeader(Parcel dest, int startPos) {
        finishVariableHeader(dest, startPos);
    }

    /**
     * The tag packs size 4 into the high 16 bits, the same value writeHeader(parcel, fieldId, 4)
     * produces. true is stored as 1 and false as 0.
     */
    public static void writeBoolean(Parcel parcel, int fieldId, boolean value) {
        final int tag = fieldId | (4 << 16);
        parcel.writeInt(tag);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanObject(Parcel parcel, int fieldId, Boolean value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                // Size 0 with no payload following marks the field as present but null.
                final int tag = fieldId | (0 << 16);
                parcel.writeInt(tag);
            }

            return;
        }

        final int tag = fieldId | (4 << 16);
        parcel.writeInt(tag);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int fieldId, Bundle value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        // The Bundle's bytes land between the placeholder and finishVariableHeader, so the stored
        // size covers exactly what Parcel.writeBundle wrote.
        int pos = startVariableHeader(parcel, fieldId);
        parcel.writeBundle(value);
        finishVariableHeader(parcel, pos);
    }

    public static void writeDoubleObject(Parcel parcel, int fieldId, Double value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }
        }
        else {
            // For field 3 this header is 3 | (8 << 16) = 0x00080003, followed by the 8-byte
            // double.
            writeHeader(parcel, fieldId, 8);
            parcel.writeDouble(value.doubleValue());
        }
    }

    public static void writeFloatObject(Parcel parcel, int fieldId, Float value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }
        }

        else {
            writeHeader(parcel, fieldId, 4);
            parcel.writeFloat(value.floatValue());
        }
    }

    public static void writeBinder(Parcel parcel, int fieldId, IBinder value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        int pos = startVariableHeader(parcel, fieldId);
        parcel.writeStrongBinder(value);
        finishVariableHeader(parcel, pos);
    }

    /**
     * fieldId must fit in 16 bits, because a larger id would spill into the size bits of the tag.
     */
    public static void writeInt(Parcel parcel, int fieldId, int value) {
        final int tag = fieldId | (4 << 16);
        parcel.writeInt(tag);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int fieldId, int[] value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        final int pos = startVariableHeader(parcel, fieldId);
        parcel.writeIntArray(value);
        finishVariableHeader(parcel, pos);
    }

    public static void writeLong(Parcel parcel, int fieldId, long value) {
        writeHeader(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int fieldId, Long value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }
        } else {
            writeHeader(parcel, fieldId, 8);
            parcel.writeLong(value.longValue());
        }
    }

    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int parcelableFlags,  boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        int pos = startVariableHeader(parcel, fieldId);
        // The Parcelable serializes itself with the caller's flags, inside a variable-size record.
        value.writeToParcel(parcel, parcelableFlags);
        finishVariableHeader(parcel, pos);
    }

    // Writes the field header with a size placeholder; finishVariableHeader fills in the size
    private static int startVariableHeader(Parcel parcel, int fieldId) {
        // The 0xFFFF high half marks a variable-size record, so a reader takes the size from the
        // next int rather than from the tag.
        parcel.writeInt(fieldId | 0xFFFF0000);
        parcel.writeInt(0);
        // The returned position, just past the placeholder, is used by finishVariableHeader both
        // to find the placeholder and as the start of the payload.
        return parcel.dataPosition();
    }

    public static void writeString(Parcel parcel, int fieldId, String value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        final int pos = startVariableHeader(parcel, fieldId);
        parcel.writeString(value);
        finishVariableHeader(parcel, pos);

    }

    public static void writeStringList(Parcel parcel, int fieldId, List<String> value, boolean writeWhenNull) {
        if (value == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        final int pos = startVariableHeader(parcel, fieldId);
        parcel.writeStringList(value);
        finishVariableHeader(parcel, pos);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int fieldId, T[] values, int parcelableFlags,boolean writeWhenNull) {
        if (values == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        int pos =  startVariableHeader(parcel, fieldId);
        // Layout inside the record is the item count, then for each item either 0 for null or a
        // size followed by the item's bytes.
        int length = values.length;
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T value = values[i];
            if (value == null) {
                parcel.writeInt(0);
            }
            else {
                writeParcelableItem(parcel, value, parcelableFlags);
            }
        }
        finishVariableHeader(parcel, pos);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int fieldId, List<T> values, boolean writeWhenNull) {
        if (values == null) {
            if (writeWhenNull) {
                writeHeader(parcel, fieldId, 0);
            }

            return;
        }

        int pos =  startVariableHeader(parcel, fieldId);
        int length = values.size();
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T value = values.get(i);
            if (value == null) {
                parcel.writeInt(0);
            }
            else {
                // List items are always written with flags 0, while writeParcelableArray passes
                // the caller's flags.
                writeParcelableItem(parcel, value, 0);
            }
        }
        finishVariableHeader(parcel, pos);
    }

    private static void writeHeader(Parcel parcel, int fieldId, int size) {
        // size is shifted into the high 16 bits, so it must be below 65536; callers here pass only
        // 0, 4 or 8.
        final int header = fieldId | (size << 16);
        parcel.writeInt(header);
    }

    private static void writeParcelableItem(Parcel parcel, Parcelable value, int parcelableFlags) {
        int originalStart = parcel.dataPosition();
        // The 1 reserves an int slot, which is overwritten below with the item's byte length, so
        // the final record holds the size, not 1.
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        value.writeToParcel(parcel, parcelableFlags);
        int end = parcel.dataPosition();
        // Seeks back to the slot, writes end - start (payload bytes only, excluding the slot),
        // then returns to end. For an item that writes 12 bytes, the slot ends up holding 12.
        parcel.setDataPosition(originalStart);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
