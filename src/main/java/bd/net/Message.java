/*
 * Holds a string-keyed tree of values and encodes it in a tagged binary format over data streams.
 * Every value is written as an int type tag followed by its payload: strings as modified UTF-8,
 * maps and lists as an element count followed by their elements, and booleans and numbers in
 * fixed-width form. A stream must start with a map, which becomes entries, and the write methods
 * produce exactly what the reading constructor consumes. toString renders the same tree as
 * indented text, and equality follows the entries map.
 */
package bd.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class Message {
    // Wire tags written before each value. Reading and writing both switch on them, so changing a
    // number breaks data already written with the old one.
    private static final int NULL   = 0;
    private static final int STRING = 1;
    private static final int MAP    = 2;
    private static final int LIST   = 3;
    private static final int BOOLEAN= 4;
    private static final int INT    = 5;
    private static final int LONG   = 6;
    private static final int DOUBLE = 7;

    public static final String ERROR   = "error";
    public static final String SUCCESS = "success";

    // Wraps the text in a single-entry map under ERROR, which getError reads back.
    public static Message createErrorMessage(String error) {
        Map map = new HashMap();
        map.put(ERROR, error);
        return new Message(map);
    }


    // Same shape as the error message but stored under SUCCESS, so getError returns null for it.
    public static Message createSuccessMessage(String error) {
        Map map = new HashMap();
        map.put(SUCCESS, error);
        return new Message(map);
    }


    public final Map<String, Object> entries;

    // The leading tag must be MAP; anything else throws IllegalArgumentException, while a bad tag
    // deeper in the stream throws IOException from readObject.
    public Message(DataInputStream is) throws IOException {
        int type = is.readInt();
        if (type != MAP) throw new IllegalArgumentException("Corrupted Stream :" + type);
        entries = readMap(is);
    }

    // Reads one message from the start of the file; any bytes after it are ignored.
    public static Message load(File file) throws IOException {
        DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        Message message = new Message(is);
        is.close();
        return message;
    }

    // Keeps the given map itself, so later changes to that map show up in this message and in what
    // write produces.
    public Message(Map<String, Object> entries) {
        this.entries = entries;
    }


    public Object get(String key) {
        return entries.get(key);
    }

    
    public String getError() {
        return (String) entries.get(ERROR);
    }


    // Example: entries {a: [1]} print as "\na : \n   - 1\n". Each key or list item starts on a new
    // line, and each nesting level adds three spaces.
    public String toString() {
        StringBuilder builder = new StringBuilder();
        printMap(entries, builder, "\n");
        builder.append("\n");
        return builder.toString();
    }


    // An empty map prints as "{}" directly after the " : ".
    private void printMap(Map map, StringBuilder builder, String prefix) {
        if (map.size() == 0) {
            builder.append("{}");
        } else {
            String pref = prefix + "   ";
            for (Object key : map.keySet()) {
                String s = key.toString();
                builder.append(prefix);
                builder.append(s);
                builder.append(" : ");
                printObject(map.get(key), builder, pref);
            }
        }
    }

    private void printList(List list, StringBuilder builder, String prefix) {
        if (list.size() == 0) {
            builder.append("[]");
        } else {
            String pref = prefix + "   ";
            for (Object e : list) {
                builder.append(prefix);
                builder.append("- ");
                printObject(e, builder, pref);
            }
        }
    }

    private void printObject(Object o, StringBuilder builder, String prefix) {
        if (o == null) {
            builder.append("null");
        } else if (o instanceof Map) {
            printMap((Map) o, builder, prefix);
        } else if (o instanceof List) {
            printList((List) o, builder, prefix);
        } else {
            builder.append(o.toString());
        }
    }


    ///////////////////////////////
    ////      Writables
    ///////////////////////////////

    public void write(DataOutputStream dos) throws IOException {
        writeMap(dos, entries);
    }

    // Closing flushes the buffer; without it, the tail of the data might never reach the file.
    public void write(File file) throws IOException {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        write(dos);
        dos.close();
    }


    // Writes MAP, the entry count, then each key as UTF followed by its tagged value. The value is
    // fetched again by the key's string form, so keys are expected to be Strings, as readMap
    // produces. Example: {"a": 5} takes 19 bytes: tag 2, count 1, "a" as three UTF bytes, tag 5
    // and the int 5.
    private void writeMap(DataOutputStream dos, Map map) throws IOException {
        dos.writeInt(MAP);
        dos.writeInt(map.size());
        for (Object key : map.keySet()) {
            String s = key.toString();
            dos.writeUTF(s);
            writeObject(dos, map.get(s));
        }
    }

    // Integer and Long get separate tags, so a Long such as DownloadableItem's size reads back as
    // a Long. Null writes only the NULL tag, and any other type, such as Float or an array, throws
    // IllegalStateException.
    private void writeObject(DataOutputStream dos, Object value) throws IOException {
        if (value instanceof String) { writeString(dos, value.toString()); }
        else if (value instanceof Map) { writeMap(dos, (Map) value); }
        else if (value instanceof List) { writeList(dos, (List) value); }
        else if (value instanceof Boolean) { writeBoolean(dos, (Boolean) value); }
        else if (value instanceof Integer) { writeInteger(dos, (Integer) value); }
        else if (value instanceof Long) { writeLong(dos, (Long) value); }
        else if (value instanceof Double) { writeDouble(dos, (Double) value); }
        else if (value == null) { dos.writeInt(NULL); }
        else { throw new IllegalStateException("Invalid contents " + value.getClass()); }
    }

    private void writeString(DataOutputStream dos, String string) throws IOException {
        dos.writeInt(STRING);
        // writeUTF throws UTFDataFormatException when a string's encoding exceeds 65535 bytes; map
        // keys have the same limit.
        dos.writeUTF(string);
    }

    private void writeInteger(DataOutputStream dos, Integer integer) throws IOException {
        dos.writeInt(INT);
        dos.writeInt(integer);
    }

    private void writeBoolean(DataOutputStream dos, Boolean bool) throws IOException {
        dos.writeInt(BOOLEAN);
        dos.writeBoolean(bool);
    }

    private void writeLong(DataOutputStream dos, Long lng) throws IOException {
        dos.writeInt(LONG);
        dos.writeLong(lng);
    }

    private void writeDouble(DataOutputStream dos, Double dbl) throws IOException {
        dos.writeInt(DOUBLE);
        dos.writeDouble(dbl);
    }

    private void writeList(DataOutputStream dos, List list) throws IOException {
        dos.writeInt(LIST);
        dos.writeInt(list.size());
        for (Object o : list) {
            writeObject(dos, o);
        }
    }


    /////////////////////////////
    ///       equals()
    /////////////////////////////

    public boolean equals(Object obj) {
        // Delegates to the entry maps; every decoded value type has value equality, so two
        // messages read from the same bytes compare equal.
        return obj instanceof Message && entries.equals(((Message) obj).entries);
    }

    public int hashCode() {
        return entries.hashCode();
    }


    /////////////////////////////
    ///      readXXX()
    /////////////////////////////

    private Map<String, Object> readMap(DataInputStream is) throws IOException {
        int size = is.readInt();
        // Decoded maps are HashMaps, so a decoded message that is written again may list its keys
        // in a different order from the original bytes.
        Map map = new HashMap();
        for (int i = 0; i < size; i++) {
            String s = is.readUTF();
            Object o = readObject(is);
            map.put(s, o);
        }
        return map;
    }

    private List<Object> readList(DataInputStream is) throws IOException {
        int size = is.readInt();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException, whereas
        // readMap with a negative count simply reads no entries.
        List list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(readObject(is));
        }
        return list;
    }

    // Mirrors writeObject tag for tag; an unknown tag throws IOException.
    private Object readObject(DataInputStream is) throws IOException {
        int type = is.readInt();
        Object o;
        switch (type) {
            case NULL     : o = null; break;
            case STRING   : o = is.readUTF(); break;
            case MAP      : o = readMap(is); break;
            case LIST     : o = readList(is); break;
            case BOOLEAN  : o = is.readBoolean(); break;
            case INT      : o = is.readInt(); break;
            case LONG     : o = is.readLong(); break;
            case DOUBLE   : o = is.readDouble(); break;
            default: throw new IOException("Protocol Violation: unexpected type " + type);
        }
        return o;
    }

}
