/*
 * Parses the bytes of a .sol file into a JSONObject. get buffers the whole stream, read checks the
 * header and reads one named value after another, and readAmf0 or readAmf3 decode each value by
 * its marker byte. The amf0Objects, strings, objects and traits lists are reference tables. They
 * fill in read order and are not cleared between top-level entries, so a later value can point
 * back by index to any earlier one. All numbers are read big-endian, the ByteBuffer default.
 */
package ee.Belderex.SpotlightRoomEscape.services.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Flash local shared object (.sol), as the earlier build of the game saved it, into a
 * JSONObject of its values. The values are AMF0 or AMF3, as the header says.
 */
public class SolToJson {

    /**
     * Member layout for AMF3 objects: the sealed member names in order, and whether extra named
     * members follow them. An entry is reused when a later object refers to it by index.
     */
    private static class Traits {
        boolean dynamic;
        String[] names;
    }

    private final ByteBuffer buffer;
    /**
     * Objects and arrays from AMF0 values, in the order they start; an AMF0 reference is a 2-byte
     * index into this list.
     */
    private final List<Object> amf0Objects = new ArrayList<>();
    /**
     * AMF3 tables for strings, complex values and traits. They are cleared each time an AMF0 value
     * switches to AMF3, and otherwise kept for the whole file.
     */
    private final List<String> strings = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final List<Traits> traits = new ArrayList<>();

    private SolToJson(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Reads the whole stream and closes it. A file that isn't a .sol, ends too early or holds a
     * value that can't be read throws an IOException.
     */
    public static JSONObject get(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                data.write(chunk, 0, read);
            }
        }
        // A stream that ends mid-value underflows the buffer, and a reference past a table's end
        // is out of bounds; both are rethrown as the IOException.
        try {
            return new SolToJson(data.toByteArray()).read();
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new IOException("Broken .sol file", e);
        }
    }

    private JSONObject read() throws IOException, JSONException {
        short magic = buffer.getShort();
        // The 4-byte field after the magic is not used; reading simply stops where the buffer
        // ends.
        buffer.getInt();
        byte[] tag = new byte[4];
        buffer.get(tag);
        if (magic != 0x00BF || !"TCSO".equals(new String(tag, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a .sol file");
        }
        // Skips 6 bytes after the tag. The name that follows is read only to move past it.
        buffer.position(buffer.position() + 6);
        readAmf0String();
        int version = buffer.getInt();
        if (version != 0 && version != 3) {
            throw new IOException("Unknown AMF version " + version);
        }

        JSONObject result = new JSONObject();
        // Each entry is a name, then a value in the header's encoding, then one trailing byte that
        // is skipped.
        while (buffer.hasRemaining()) {
            if (version == 0) {
                result.put(readAmf0String(), readAmf0());
            } else {
                result.put(readAmf3String(), readAmf3());
            }
            buffer.get();
        }
        return result;
    }

    private String readUtf(int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A string with a 2-byte length, as AMF0 and the version 0 names have them. */
    private String readAmf0String() {
        // The mask keeps lengths from 32768 to 65535 from turning negative.
        return readUtf(buffer.getShort() & 0xFFFF);
    }

    private Object readAmf0() throws IOException, JSONException {
        int marker = buffer.get() & 0xFF;
        switch (marker) {
            case 0x00:
                return buffer.getDouble();
            case 0x01:
                return buffer.get() != 0;
            case 0x02:
                return readAmf0String();
            case 0x03:
                return readAmf0Members();
            case 0x05:
            case 0x06:
                return JSONObject.NULL;
            case 0x07:
                // Objects register as they start, so index 0 is the first AMF0 object or array in
                // the file.
                return amf0Objects.get(buffer.getShort() & 0xFFFF);
            case 0x08:
                // Skips the 4-byte count; the members are then read like an object's, up to the
                // empty key.
                buffer.getInt();
                return readAmf0Members();
            case 0x0A: {
                JSONArray array = new JSONArray();
                // The array is registered before its items, so items that are objects get the
                // indexes after it.
                amf0Objects.add(array);
                for (int i = buffer.getInt(); i > 0; i--) {
                    array.put(readAmf0());
                }
                return array;
            }
            case 0x0B: {
                // Reads a double, truncates it to a long, and skips the 2-byte field that follows.
                long time = (long) buffer.getDouble();
                buffer.getShort();
                return time;
            }
            case 0x0C:
            case 0x0F:
                // These two markers carry a 4-byte length instead of a 2-byte one.
                return readUtf(buffer.getInt());
            case 0x10:
                // Reads the class name and drops it.
                readAmf0String();
                return readAmf0Members();
            case 0x11:
                // Each switch into AMF3 starts with empty AMF3 tables.
                strings.clear();
                objects.clear();
                traits.clear();
                return readAmf3();
            default:
                throw new IOException("Unknown AMF0 marker " + marker);
        }
    }

    private JSONObject readAmf0Members() throws IOException, JSONException {
        JSONObject object = new JSONObject();
        amf0Objects.add(object);
        // Members run until an empty key; the byte after that key is skipped below.
        for (String key = readAmf0String(); !key.isEmpty(); key = readAmf0String()) {
            object.put(key, readAmf0());
        }
        buffer.get();
        return object;
    }

    /**
     * Reads a variable-length integer of at most 29 bits. While the top bit of a byte is set, the
     * first three bytes give 7 bits each, and a fourth byte gives all 8. Example: 0x81 0x00 gives
     * value 1 after the first byte, then (1 << 7) | 0 = 128.
     */
    private int readU29() {
        int value = 0;
        for (int i = 0; i < 3; i++) {
            int b = buffer.get() & 0xFF;
            if ((b & 0x80) == 0) {
                return value << 7 | b;
            }
            value = value << 7 | (b & 0x7F);
        }
        return value << 8 | (buffer.get() & 0xFF);
    }

    private String readAmf3String() {
        int ref = readU29();
        // A low bit of 0 marks a reference, and ref >> 1 indexes strings. Otherwise ref >> 1 is
        // the byte length of an inline string.
        if ((ref & 1) == 0) {
            return strings.get(ref >> 1);
        }
        String string = readUtf(ref >> 1);
        // Empty strings never enter the table, so reference indexes count only non-empty strings;
        // an empty string is also what ends every key list.
        if (!string.isEmpty()) {
            strings.add(string);
        }
        return string;
    }

    private Object remember(Object object) {
        objects.add(object);
        return object;
    }

    private Object readAmf3() throws IOException, JSONException {
        int marker = buffer.get() & 0xFF;
        switch (marker) {
            case 0x00:
            case 0x01:
                return JSONObject.NULL;
            case 0x02:
                return false;
            case 0x03:
                return true;
            case 0x04:
                // Shifting left and then arithmetic-right sign-extends the 29 bits. 0x1FFFFFFF
                // becomes -1, while 0x0FFFFFFF stays positive.
                return readU29() << 3 >> 3;
            case 0x05:
                return buffer.getDouble();
            case 0x06:
                return readAmf3String();
        }
        // Every remaining marker starts with a U29 whose low bit 0 means ref >> 1 is an index into
        // objects.
        int ref = readU29();
        if ((ref & 1) == 0) {
            return objects.get(ref >> 1);
        }
        switch (marker) {
            case 0x07:
            case 0x0B:
                // These strings go into the objects table, not the strings table.
                return remember(readUtf(ref >> 1));
            case 0x08:
                return remember((long) buffer.getDouble());
            case 0x09:
                return readAmf3Array(ref >> 1);
            case 0x0A:
                return readAmf3Object(ref);
            case 0x0D:
            case 0x0E:
            case 0x0F:
            case 0x10:
                return readAmf3Vector(marker, ref >> 1);
            default:
                throw new IOException("Unknown AMF3 marker " + marker);
        }
    }

    /** Without named keys a JSONArray; with them a JSONObject that holds the items by index. */
    private Object readAmf3Array(int count) throws IOException, JSONException {
        // The slot is taken before any child is read, so nested values get later indexes, and it
        // is filled once the array's form is known. Example: with two objects already recorded,
        // this array is index 2 and its first nested object is index 3.
        int index = objects.size();
        objects.add(null);
        JSONObject named = new JSONObject();
        for (String key = readAmf3String(); !key.isEmpty(); key = readAmf3String()) {
            named.put(key, readAmf3());
        }
        JSONArray items = new JSONArray();
        Object array = named.length() == 0 ? items : named;
        objects.set(index, array);
        for (int i = 0; i < count; i++) {
            if (array == items) {
                items.put(readAmf3());
            } else {
                // Dense items are stored under their index as a string key, such as "0" and "1",
                // next to the named keys.
                named.put(String.valueOf(i), readAmf3());
            }
        }
        return array;
    }

    private JSONObject readAmf3Object(int ref) throws IOException, JSONException {
        Traits objectTraits;
        // If bit 1 is clear, the traits are reused and ref >> 2 indexes traits. If bit 2 is set,
        // the object is externalizable. Otherwise bit 3 is the dynamic flag and ref >> 4 is the
        // sealed member count. Example: 0x1B is an inline object with inline, dynamic traits and
        // one sealed name.
        if ((ref & 2) == 0) {
            objectTraits = traits.get(ref >> 2);
        } else if ((ref & 4) != 0) {
            throw new IOException("An externalizable object can't be read without its class");
        } else {
            objectTraits = new Traits();
            objectTraits.dynamic = (ref & 8) != 0;
            // The class name is read and dropped.
            readAmf3String();
            objectTraits.names = new String[ref >> 4];
            for (int i = 0; i < objectTraits.names.length; i++) {
                objectTraits.names[i] = readAmf3String();
            }
            traits.add(objectTraits);
        }
        JSONObject object = new JSONObject();
        // The object is registered before its members, so they get later indexes and a reference
        // back to this object finds it.
        objects.add(object);
        for (String name : objectTraits.names) {
            object.put(name, readAmf3());
        }
        if (objectTraits.dynamic) {
            for (String key = readAmf3String(); !key.isEmpty(); key = readAmf3String()) {
                object.put(key, readAmf3());
            }
        }
        return object;
    }

    private JSONArray readAmf3Vector(int marker, int count) throws IOException, JSONException {
        // Skips one byte. For marker 0x10 a type name follows, and it is dropped too.
        buffer.get();
        if (marker == 0x10) {
            readAmf3String();
        }
        JSONArray vector = new JSONArray();
        objects.add(vector);
        for (int i = 0; i < count; i++) {
            if (marker == 0x0D) {
                vector.put(buffer.getInt());
            } else if (marker == 0x0E) {
                // Masked into a long so that values above Integer.MAX_VALUE stay positive;
                // 0xFFFFFFFF reads as 4294967295.
                vector.put(buffer.getInt() & 0xFFFFFFFFL);
            } else if (marker == 0x0F) {
                vector.put(buffer.getDouble());
            } else {
                vector.put(readAmf3());
            }
        }
        return vector;
    }
}
