package bd.net;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The tagged binary format in which protocol messages are stored and sent.
 */
public class MessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Message read(byte[] bytes) throws IOException {
        return new Message(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static byte[] bytes(Message m) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        m.write(dos);
        dos.close();
        return out.toByteArray();
    }

    @Test
    public void everyValueKindComesBackAsWrittenThroughAFile() throws Exception {
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("size", 123456789012L);
        nested.put("ratio", -0.25);
        nested.put("public", Boolean.TRUE);
        List<Object> list = new ArrayList<Object>(Arrays.asList("a", 7, null, Collections.emptyList()));
        Map<String, Object> entries = new HashMap<String, Object>();
        entries.put("type", "projectList");
        entries.put("count", 3);
        entries.put("content", nested);
        entries.put("items", list);
        entries.put("nothing", null);
        File f = tmp.newFile("msg.bin");

        new Message(entries).write(f);
        Message back = Message.load(f);

        assertEquals(new Message(entries), back);
        assertEquals(123456789012L, ((Map<?, ?>) back.get("content")).get("size"));
        assertNull(back.getError());
    }

    @Test
    public void errorTextIsReadBackWithGetError() throws Exception {
        assertEquals("quota exceeded", read(bytes(Message.createErrorMessage("quota exceeded"))).getError());
        assertNull(read(bytes(Message.createSuccessMessage("done"))).getError());
    }

    @Test
    public void aStreamNotStartingWithAMapIsRejected() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(1);
        try {
            read(out.toByteArray());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Corrupted Stream :1", e.getMessage());
        }
    }

    @Test
    public void anUnknownTagInsideIsAProtocolViolation() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(2);
        dos.writeInt(1);
        dos.writeUTF("x");
        dos.writeInt(42);
        dos.close();
        try {
            read(out.toByteArray());
            fail();
        } catch (IOException e) {
            assertEquals("Protocol Violation: unexpected type 42", e.getMessage());
        }
    }

    @Test
    public void aValueOfAnotherKindCannotBeWritten() throws Exception {
        Map<String, Object> entries = new HashMap<String, Object>();
        entries.put("groups", new HashSet<String>(Arrays.asList("lab")));
        try {
            bytes(new Message(entries));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Invalid contents class java.util.HashSet", e.getMessage());
        }
    }
}
