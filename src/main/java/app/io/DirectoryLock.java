package app.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records in a common directory who is using it, presumably adequately documenting their usage... A file lock is requested
 * before checking for prior claims. The code is a trusted procedure, but does not in any way prevent dishonest access.
 */
public class DirectoryLock {

    /**
     * lock.bin only carries the OS file lock. lockInfo.txt holds one line per registered user,
     * "user.name TAB host address".
     */
    private static final String infoFileName = "lockInfo.txt";
    private static final String lockFileName = "lock.bin";


    private String dir;
    private boolean supported = true;
    private boolean enabled = false;


    public DirectoryLock( String dir, int mode ) {


        this.dir = dir;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    //region acquire

    public boolean tryAcquire() {
        try {

            // When disabled, acquire, register and release succeed without touching the directory,
            // and getInfo returns an empty string.
            return enabled ? lockAndRegister( true ) : true;

        } catch ( IOException e ) {
            // An IOException whose message contains "not supported" makes isSupported return false
            // from then on.
            if ( e.getMessage() != null && e.getMessage().contains( "not supported" ) ) {
                supported = false;
                System.err.println( "not supported" + dir );
            } else {
                e.printStackTrace();
            }
            return false;
        }
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean acquire() throws IOException {

        return enabled ? lockAndRegister( true ) : true;

    }

    //endregion acquire


    //region register

    public boolean tryRegister() {

        try {
            return enabled ? lockAndRegister( false ) : true;

        } catch ( IOException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean register() throws IOException {

        return enabled ? lockAndRegister( false ) : true;
    }

    //endregion register

    //region release

    public boolean tryRelease() {

        try {
            return enabled ? unregister() : true;
        } catch ( IOException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean release() throws IOException {

        return enabled ? unregister() : true;
    }

    //endregion release



    //region information

    /**
     * Get the info in the lock file, "unknown" if the lock file can't be read, or an empty string if no users are
     * registered or the lock can't be acquired.
     */
    public String getInfo() {

        return enabled ? readLockInfo() : "";
    }

    private String readLockInfo() {
        FileLock lock = null;

        try {

            lock = lockFile();
            if ( lock == null ) return "";
            List<String> entries = readEntries();
            StringBuilder sb = new StringBuilder();
            for ( String entry : entries ) {
                sb.append( entry );
                sb.append( "\n" );
            }
            return sb.toString();

        } catch ( IOException e ) {
            e.printStackTrace();

            // "unknown\n" marks an unreadable info file, unlike "", which means the lock was not
            // obtained or nobody is registered.
            return "unknown\n";
        } finally {
            try {
                if ( lock != null ) lock.release();
                if ( lock != null ) lock.channel().close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
    //endregion information

    //region serialize entries

    private File getDirectory() {
        return new File( dir );
    }

    private File getInfoFile() {
        return new File( getDirectory(), infoFileName );
    }

    private String getHostAddress() {
        try {
            // "unknown" is the fallback address. unregister compares against the same value, so
            // such an entry can still be removed.
            String addr = InetAddress.getLocalHost().getHostAddress();
            if ( addr == null ) addr = "unknown";
            return addr;
        } catch ( UnknownHostException e ) {
            return "unknown";
        }
    }

    /**
     * Get the entries in the lock file
     */
    private List<String> readEntries() throws IOException {
        File f = getInfoFile();
        List<String> entries = new ArrayList<String>( 10 );
        if ( f.exists() ) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader( new FileReader( f ) );
                String tmp = null;
                // Reading stops at the first empty line, so lines after a blank one are ignored
                // and dropped on the next write.
                while ( ( tmp = reader.readLine() ) != null && tmp.length() > 0 ) {
                    entries.add( tmp );
                }
            } finally {
                if ( reader != null ) try {
                    reader.close();
                } catch ( IOException e ) {
                }
            }
        }
        return entries;
    }

    private void writeEntries( List<String> entries ) throws IOException {
        File f = getInfoFile();
        PrintStream ps = null;
        try {
            ps = new PrintStream( new FileOutputStream( f ) );
            for ( String entry : entries ) {
                ps.println( entry );
            }
        } finally {
            if ( ps != null ) ps.close();
        }
    }

    /**
     * Register the information to the entry list
     *
     * @param first True if the entries list must be empty
     */
    private boolean registerEntry( boolean first ) throws IOException {

        List<String> entries = readEntries();
        // With first=true (acquire), registration succeeds only when nobody is registered. With
        // first=false (register), the entry is always appended, so users can share the directory.
        if ( entries.isEmpty() || !first ) {
            entries.add( System.getProperty( "user.name" ) + "\t" + getHostAddress() );
            writeEntries( entries );
            return true;
        } else {

            return false;
        }
    }
    //endregion  serialize entries

    //region entry modification

    private FileLock lockFile() throws IOException {
        File lockFile = new File( getDirectory(), lockFileName );
        if ( !lockFile.exists() ) lockFile.createNewFile();

        FileLock lock = null;

        try {
            RandomAccessFile access = new RandomAccessFile( lockFile, "rw" );
            FileChannel channel = access.getChannel();
            // Up to 5 tryLock attempts with a 3 s sleep after each failure, so about 15 s before
            // giving up with null. An interrupt is printed, and the loop continues.
            for ( int i = 0; i < 5; i++ ) {
                lock = channel.tryLock();

                if ( lock != null ) {
                    break;
                }
                try {
                    Thread.sleep( 3000 );
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
            if ( lock == null ) {
                // No lock of this program is on the file here, so closing it releases none.
                access.close();
                return null;
            }
        } catch ( OverlappingFileLockException e ) {
            // Another channel of this program holds the lock, which closing this one would release.
            return null;
        }

        return lock;
    }

    /**
     * Register the information to the entry list
     *
     * @param mustNotContain True if the entries list must be empty
     */
    private boolean lockAndRegister( boolean mustNotContain ) throws IOException {
        FileLock lock = null;

        try {
            lock = lockFile();
            if ( lock == null ) return false;
            boolean ok = registerEntry( mustNotContain );
            return ok;
        } catch ( OverlappingFileLockException e ) {
            return false;
        } finally {
            // The lock is released on every path, so it covers only one read-modify-write of the
            // info file.
            if ( lock != null ) {

                try {
                    lock.release();
                    lock.channel().close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Remove the entry of the current user and host; the info file is deleted when no entries remain.
     *
     * @return false if the lock could not be acquired
     */
    private boolean unregister() throws IOException {
        FileLock lock = lockFile();
        if ( lock == null ) return false;

        try {
            List<String> entries = readEntries();
            boolean removed = false;
            Iterator<String> it = entries.iterator();
            // Only the first line matching this user and host is removed, so a user registered
            // twice needs two releases.
            while ( !removed && it.hasNext() ) {
                String entry = it.next();
                String[] users = entry.split( "\t" );
                if ( users[0].equals( System.getProperty( "user.name" ) ) && users[1].equals( getHostAddress() ) ) {
                    it.remove();
                    removed = true;
                }
            }
            if ( entries.isEmpty() ) {
                getInfoFile().delete();
            } else {
                writeEntries( entries );
            }
        } finally {
            try {
                lock.release();
                lock.channel().close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        // Returns true whether or not a matching entry was found.
        return true;

    }

    //endregion entry modification


}
