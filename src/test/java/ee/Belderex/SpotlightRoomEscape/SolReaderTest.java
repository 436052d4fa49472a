/*
 * Tests the app's reading of Flash shared-object (.sol) saves. Each test fills body, wraps it in a
 * .sol header with put, asks through Page for a slot, and checks the single JSON reply. The AMF3
 * and AMF0 tests encode the same values and so must both give SAVE. The last test covers saves
 * that can't be read: each gets a reply with no data.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolReaderTest {

    /**
     * Whole numbers print without a decimal point in either encoding. The value of again comes
     * back as the text it refers to.
     */
    private static final String SAVE = "{\"name\":\"Ann\",\"level\":300,\"time\":1.5,\"done\":true,"
            + "\"items\":[1,-1],\"pos\":{\"x\":3},\"again\":\"Ann\"}";
    private static final String NO_DATA = "{\"action\":\"handleSharedObject\"}";

    private final Page page = new Page();
    private final File folder = new File(page.activity.getApplicationInfo().dataDir,
            "ee.Belderex.SpotlightRoomEscape/" + page.activity.getString(R.string.sol_path));

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream body = new DataOutputStream(bytes);

    /**
     * Header: marker 0x00BF, the length of what follows, TCSO, six fixed bytes, the UTF name save,
     * then the AMF version. The length is 4 + 6 + 2 + 4 + 4 plus the body, so 20 for an empty
     * body.
     */
    private void put(String name, int version) throws IOException {
        folder.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)))) {
            out.writeShort(0x00BF);
            out.writeInt(4 + 6 + 2 + 4 + 4 + bytes.size());
            out.writeBytes("TCSO");
            out.write(new byte[] { 0, 4, 0, 0, 0, 0 });
            out.writeUTF("save");
            out.writeInt(version);
            bytes.writeTo(out);
        }
    }

    /**
     * Inline AMF3 string, with a header of (length << 1) | 1, so "name" gives 9. This only holds
     * below 64 characters, where the header fits one U29 byte.
     */
    private void amf3String(String string) throws IOException {
        body.write(string.length() << 1 | 1);
        body.writeBytes(string);
    }

    private String answer(String slotName) {
        page.send("{\"action\":\"getSharedObject\",\"slotName\":\"" + slotName + "\"}");
        return page.take().get(0);
    }

    @Test
    public void readsAnAmf3Save() throws IOException {
        amf3String("name");
        body.write(6);
        amf3String("Ann");
        body.write(0);
        amf3String("level");
        // Integer marker 4: 0x82 0x2C is U29 (2 << 7) + 0x2C = 256 + 44 = 300.
        body.write(new byte[] { 4, (byte) 0x82, 0x2C, 0 });
        amf3String("time");
        body.write(5);
        body.writeDouble(1.5);
        body.write(0);
        amf3String("done");
        body.write(new byte[] { 3, 0 });
        amf3String("items");
        // Array marker 9. Header 5 is (2 << 1) | 1, a dense count of 2, and 1 is the empty name
        // that ends the associative part. Then come integers 1 and -1, whose 29-bit form is FF FF
        // FF FF.
        body.write(new byte[] { 9, 5, 1, 4, 1, 4, -1, -1, -1, -1, 0 });
        amf3String("pos");
        // Object 0x0A with inline dynamic traits 0x0B, no sealed members, and 1, an empty class
        // name.
        body.write(new byte[] { 0x0A, 0x0B, 1 });
        amf3String("x");
        // After x is 3, the 1 ends the dynamic members and the 0 ends pos.
        body.write(new byte[] { 4, 3, 1, 0 });
        amf3String("again");
        // The 2 is a reference to string 0. Since Ann is expected, member names must not count in
        // that table.
        body.write(new byte[] { 6, 2, 0 });
        put("save.sol", 3);
        assertEquals("{\"action\":\"handleSharedObject\",\"data\":" + SAVE + "}", answer("save"));
    }

    @Test
    public void readsAnAmf0Save() throws IOException {
        body.writeUTF("name");
        body.write(2);
        body.writeUTF("Ann");
        body.write(0);
        body.writeUTF("level");
        // AMF0 has one number type, a double, yet 300 still prints as 300.
        body.write(0);
        body.writeDouble(300);
        body.write(0);
        body.writeUTF("time");
        body.write(0);
        body.writeDouble(1.5);
        body.write(0);
        body.writeUTF("done");
        body.write(new byte[] { 1, 1, 0 });
        body.writeUTF("items");
        // Strict array: a 4-byte count, then marked values.
        body.write(0x0A);
        body.writeInt(2);
        body.write(0);
        body.writeDouble(1);
        body.write(0);
        body.writeDouble(-1);
        body.write(0);
        body.writeUTF("pos");
        body.write(3);
        body.writeUTF("x");
        body.write(0);
        body.writeDouble(3);
        // The empty name 0 0 and end marker 9 close pos, and the last 0 ends the member.
        body.write(new byte[] { 0, 0, 9, 0 });
        body.writeUTF("again");
        body.write(2);
        body.writeUTF("Ann");
        body.write(0);
        put("save.sol", 0);
        assertEquals("{\"action\":\"handleSharedObject\",\"data\":" + SAVE + "}", answer("save"));
    }

    @Test
    public void answersWithoutDataWhatItCannotRead() throws IOException {
        assertEquals(NO_DATA, answer("missing"));

        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "text.sol"))) {
            out.write("not a shared object".getBytes("UTF-8"));
        }
        assertEquals(NO_DATA, answer("text"));

        body.writeUTF("level");
        body.write(0);
        body.writeDouble(3);
        body.write(0);
        // A readable save one folder above; the slot name ../x must not reach it.
        put("../x.sol", 0);
        assertEquals(NO_DATA, answer("../x"));
        // Each request got exactly one reply.
        assertEquals(Collections.emptyList(), page.take());
    }
}
