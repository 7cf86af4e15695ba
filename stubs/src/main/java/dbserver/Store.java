// Stands in for the sample-database server's database: what one domain holds, kept in its folder.
package dbserver;

import app.util.UserInputException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The users, groups, virtual disks, projects, open uploads and account requests of one domain,
 * written by serialization to state.ser in the domain's folder after every change. Project files
 * live in projects/ID beside it.
 */
final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class UserRec implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, realName, email, organization, disk, hash, salt;
        boolean admin, tosAccepted;
        int status;
    }

    static final class GroupRec implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, description, owner, key;
        int type;
        final List<String> members = new ArrayList<String>();
        final List<String> requests = new ArrayList<String>();
    }

    static final class DiskRec implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, notes;
        long quota, used;
    }

    static final class ProjectRec implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, owner, date, replaced;
        long size;
        final List<String> groups = new ArrayList<String>();
        final List<String> visibleOnly = new ArrayList<String>();
    }

    /** An upload the client was given paths for; done when every file has its announced size. */
    static final class UploadRec implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, owner, disk, replacing;
        long size, started;
        final Map<String, Long> files = new HashMap<String, Long>();
    }

    final Map<String, UserRec> users = new TreeMap<String, UserRec>();
    final Map<String, GroupRec> groups = new TreeMap<String, GroupRec>();
    final Map<String, DiskRec> disks = new TreeMap<String, DiskRec>();
    final Map<String, ProjectRec> projects = new TreeMap<String, ProjectRec>();
    final Map<String, UploadRec> uploads = new TreeMap<String, UploadRec>();
    final List<Map<String, String>> accountRequests = new ArrayList<Map<String, String>>();
    int lastProject;

    private transient File folder;

    static Store open(File folder) throws IOException {
        File file = new File(folder, "state.ser");
        Store store;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                store = (Store) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        } else {
            folder.mkdirs();
            store = new Store();
        }
        store.folder = folder;
        return store;
    }

    /** The entry under the key, or a UserInputException naming what is missing. */
    static <T> T find(Map<String, T> map, String key, String what) throws UserInputException {
        T found = key == null ? null : map.get(key);
        if (found == null) {
            throw new UserInputException("No " + what + " " + key + ".");
        }
        return found;
    }

    File folder() {
        return folder;
    }

    File projectDir(String id) {
        return new File(new File(folder, "projects"), id);
    }

    /** Writes a new copy beside the old one and moves it over, so a crash leaves one whole. */
    void save() throws IOException {
        File tmp = new File(folder, "state.ser.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), new File(folder, "state.ser").toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
