import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Either one resource index (/index0, /index1, ... on the class path), or
// the feeder of a ResourceStream, reading its input from a ReadableSource.
public final class Handler {
    private static final Hashtable indexes = new Hashtable();   // loaded indexes by number

    private byte[] data;              // the whole index
    private Hashtable entries;        // entry number by name
    private int tableStart;           // where the entry table begins in data
    private int[] offsets;            // entry offsets, from the end of their table entry
    private int[] lengths;

    private ReadableSource source;
    private ResourceStream target;
    private byte[] buffer;
    private boolean ended;            // source has given -1

    /**
     * Index layout: a 2-byte length of the name list, the names as UTF strings numbered from 0, a
     * 2-byte entry count, then 6 bytes per entry (4-byte offset, 2-byte length). With a name-list
     * length of 10, the names end at 12 and the table starts at 14.
     */
    private Handler(byte[] buf) throws IOException {
        data = buf;
        entries = new Hashtable();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        int end = in.readUnsignedShort() + 2;     // end of the names
        // The position is the bytes consumed so far, total minus available; a name that crosses
        // end still counts, and the loop stops after it.
        for (int i = 0; buf.length - in.available() < end; i++)
            entries.put(in.readUTF(), Integer.valueOf(i));
        int n = in.readUnsignedShort();
        tableStart = end + 2;
        offsets = new int[n];
        lengths = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = in.readInt();
            lengths[i] = in.readUnsignedShort();
        }
    }

    public Handler(ReadableSource source, ResourceStream target) {
        this.source = source;
        this.target = target;
        buffer = new byte[512];
        target.setHandler(this);
    }

    /**
     * Loaded indexes stay cached; a failed load is not cached, so the next call tries again. The
     * lock keeps two callers from loading the same index at once.
     */
    public static synchronized Handler forIndex(int n) {
        Handler index = (Handler) indexes.get(Integer.valueOf(n));
        if (index != null) return index;
        InputStream in = Handler.class.getResourceAsStream("/index" + n);
        try {
            if (in == null) throw new FileNotFoundException("/index" + n);
            try {
                index = new Handler(in.readAllBytes());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The checked exception leaves through rethrow, as this method declares none.
            throw ResourceStream.rethrow(e);
        }
        indexes.put(Integer.valueOf(n), index);
        return index;
    }

    public static Handler getIndex() {
        return forIndex(0);
    }

    public static byte[] getIndexData() {
        return forIndex(0).data;
    }

    public final int getEntryOffset(int entry) {
        return offsets[entry];
    }

    public final int getEntryLength(int entry) {
        return lengths[entry];
    }

    // Entry number of name in index (index 0 when null), or -1.
    public static int lookupLabel(String name, Handler index) {
        if (index == null) index = getIndex();
        Integer entry = (Integer) index.entries.get(name);
        return entry == null ? -1 : entry.intValue();
    }

    public static int findEntry(int n, String name) {
        return lookupLabel(name, forIndex(n));
    }

    // A stream bounded to the bytes of entry, or null for entry -1.
    public static ResourceStream openStream(Handler index, int entry) {
        if (entry == -1) return null;
        // Offsets count from the end of the entry's own 6-byte row: entry 2 with tableStart 14 and
        // offset 4 starts at 14 + 12 + 6 + 4 = 36.
        int start = index.tableStart + entry*6 + 6 + index.offsets[entry];
        int len = index.lengths[entry];
        return ResourceStream.wrap(new ByteArrayInputStream(index.data, start, len), len);
    }

    // Gives target the next piece of source; at the end of source, throws
    // EOFException if wait, else returns.
    public final void pump(boolean wait) {
        // Every pump fills the same 512-byte buffer.
        int n = source.read(buffer, 0, buffer.length);
        if (n < 0) {
            ended = true;
            // Only wait turns the end into an exception; either way ended is set, so isReady gives
            // false.
            if (wait) throw ResourceStream.rethrow(new EOFException());
            return;
        }
        target.setInput(buffer, 0, n);
    }

    // Fills the read that s has waiting, or ends s at the end of source.
    public final void service(ResourceStream s) {
        byte[] buf = s.getInputBuffer();
        if (buf == null) return;
        // Fills s's buffer from getOutLimit for getState bytes, then stores the count back through
        // setState.
        int n = source.read(buf, s.getOutLimit(), s.getState());
        if (n < 0) {
            ended = true;
            // markClosed must come before finish: a stream finished without it fails its next read
            // with an IOException instead of ending.
            s.markClosed();
            s.finish(s.getWindowSize());
            return;
        }
        s.advanceCount(n);
        s.setState(n);
    }

    public final boolean isReady() {
        return !ended;
    }

    public final boolean canHandle() {
        return target.getInputBuffer() != null;
    }

    public final Handler getNextHandler() {
        return source.getHandler();
    }

    static void signal(ResourceStream s) {
        synchronized (s) {
            s.notifyAll();
        }
    }

    // Waits on s up to ms while its read is waiting; an interrupt only ends the wait.
    static void waitFor(ResourceStream s, int ms) {
        synchronized (s) {
            try {
                // The check runs under the same lock as signal, so a notify cannot slip in between
                // it and the wait; ms bounds the wait either way.
                if (s.getInputBuffer() != null && !s.isFinished()) s.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    static void release(ResourceStream s, boolean failed) {
        // A failed release skips markClosed, so the stream's next read fails instead of ending.
        if (!failed) s.markClosed();
        s.finish(s.getWindowSize());
        s.clearHandler();
        s.release();
    }

    static void closeQuietly(DataInputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    // Skips exactly n bytes of in, or throws EOFException.
    static void skip(DataInputStream in, int n) throws IOException {
        // skipBytes may skip fewer bytes without error; a short skip is taken as the end of input.
        if (in.skipBytes(n) < n) throw new EOFException();
    }
}
