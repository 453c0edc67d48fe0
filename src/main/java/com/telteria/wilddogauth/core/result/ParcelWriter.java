package com.telteria.wilddogauth.core.result;

import android.os.Parcel;

/**
 * Writes a SafeParcelable: a header holding the length of the object, then each field as its id,
 * the byte length of its value and the value, so a reader can skip fields it does not know.
 */
public class ParcelWriter {

    private static final int OBJECT_HEADER = 0x4F45;

    private ParcelWriter() {
    }

    /**
     * @return the position of the header's length slot, for finishHeader
     */
    public static int beginHeader(Parcel dest) {
        dest.writeInt(OBJECT_HEADER);
        int lengthPosition = dest.dataPosition();
        dest.writeInt(0);
        return lengthPosition;
    }

    public static void finishHeader(Parcel dest, int lengthPosition) {
        patchLength(dest, lengthPosition);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        int lengthPosition = beginField(dest, id);
        dest.writeInt(value);
        patchLength(dest, lengthPosition);
    }

    public static void writeBoolean(Parcel dest, int id, boolean value) {
        writeInt(dest, id, value ? 1 : 0);
    }

    /**
     * A null value is left out unless writeNull is true.
     */
    public static void writeString(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        int lengthPosition = beginField(dest, id);
        dest.writeString(value);
        patchLength(dest, lengthPosition);
    }

    private static int beginField(Parcel dest, int id) {
        dest.writeInt(id);
        int lengthPosition = dest.dataPosition();
        dest.writeInt(0);
        return lengthPosition;
    }

    /**
     * Writes into the slot at lengthPosition the number of bytes that follow it.
     */
    private static void patchLength(Parcel dest, int lengthPosition) {
        int end = dest.dataPosition();
        dest.setDataPosition(lengthPosition);
        dest.writeInt(end - lengthPosition - 4);
        dest.setDataPosition(end);
    }
}
