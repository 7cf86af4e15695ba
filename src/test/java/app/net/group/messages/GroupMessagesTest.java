/*
 * Sends group messages through a byte round trip and decodes them again. Each message type is
 * turned into a Message with toMessage, written with Message.write to a byte buffer and read back
 * with the Message stream constructor. It is then rebuilt through its own constructor from a
 * Message. The tests check the command in "type", extra fields, and the names and users carried,
 * and that a message with no group list gives an empty list.
 */
package app.net.group.messages;

import bd.net.Group;
import bd.net.Message;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group requests and answers as they travel in the message format, each tagged with its command.
 */
public class GroupMessagesTest {

    /**
     * Closing the stream flushes it before the bytes are taken, so the read sees the whole
     * message.
     */
    private static Message send(Message m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        m.write(out);
        out.close();
        return new Message(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void creatingAGroupAndAddingMembersSurviveTheWire() throws Exception {
        // The third argument's entries become fields of the message, as the "user" read below
        // shows.
        Message add = send(new AddGroupMessage("panel", Arrays.asList("ann"),
                Collections.singletonMap("user", "ann")).toMessage());
        // Passing null for the extra fields is accepted.
        Message members = send(new AddGroupUsersMessage("panel", Arrays.asList("bob", "cy"), null).toMessage());

        assertEquals(ApiCommands.ADD_GROUP, add.get("type"));
        assertEquals("ann", add.get("user"));
        // Decoding goes through the constructor that takes a Message.
        AddGroupMessage group = new AddGroupMessage(add);
        assertEquals("panel", group.getName());
        assertEquals(Arrays.asList("ann"), group.getUsers());

        assertEquals(ApiCommands.ADD_GROUP_USERS, members.get("type"));
        AddGroupUsersMessage decoded = new AddGroupUsersMessage(members);
        assertEquals("panel", decoded.getGroup());
        assertEquals(Arrays.asList("bob", "cy"), decoded.getUsers());
    }

    @Test
    public void aGroupListCarriesNamesOnlyAndAMissingListReadsAsEmpty() throws Exception {
        Message list = send(new GroupListMessage(Arrays.asList("panel", "Public"), null).toMessage());

        List<String> names = new ArrayList<String>();
        // Only each group's name is compared.
        for (Group g : new GroupListMessage(list).getGroups()) {
            names.add(g.name);
        }
        assertEquals(Arrays.asList("panel", "Public"), names);
        // A message without the list field decodes to an empty list rather than null.
        assertTrue(new GroupListMessage(new Message(Collections.<String, Object>emptyMap())).getGroups().isEmpty());
    }
}
