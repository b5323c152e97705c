package com.renmerix.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object into bytes and back, e.g. a HashMap passed between screens as an
 * Intent extra.
 */
public class SerializerObject {

    public static byte[] serializeObject(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** @return the object, or null when the bytes are null or not a serialized object */
    public static Object deserializeObject(byte[] b) {
        if (b == null) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            Object o = in.readObject();
            in.close();
            return o;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
