/*
 * Provides one InputStream and DataInput type whose constructor picks one of four modes, each
 * flagged by a boolean and dispatched first in read(). The no-argument constructor makes a DEFLATE
 * inflater that decodes input supplied through setInput into a circular window. The InputStream
 * constructor makes a buffered wrapper around another stream. The slots/flags constructor makes a
 * push-mode stream whose reads are published for a Handler to fill. The byte constructor, used by
 * open and wrap, makes a reader over a DataInputStream bounded by position and length. Several
 * fields (state, length, copyPos, copyLength, windowSize) mean different things per mode, and
 * instances can be linked into a singly linked chain through next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceStream extends InputStream implements ReadableSource, DataInput {
    private byte[] inputBuffer;       // pending input; cleared by setState()
    private int position;             // bytes consumed so far
    public int length;                // readable length; in the inflater, the last-block flag
    private InputStream source;       // wrapped InputStream
    public DataInputStream dataIn;
    private Handler handler;
    /**
     * In push mode readInternal stores the requested byte count here, and a non-zero value left
     * after the Handler clears inputBuffer is returned as the count read.
     */
    private int state;                // inflater block state, or read position in the wrapped buffer
    private boolean wrapsStream;
    private boolean closed;
    private boolean finished;
    private int outPos;               // output cursor in the window
    private int outLimit;             // output end bound
    private boolean standalone;       // inflater instances
    private boolean pushMode;         // instances fed through a Handler
    private byte[] window;
    private int windowSize;
    /**
     * In push mode pushLabel increments this and stops accepting labels once it reaches 3.
     */
    private int copyPos;              // copy source in the window; label count in push mode
    private int copyLength;           // bytes left in the current copy
    private int inPos;                // read position in inputBuffer
    private int inLimit;
    private ResourceStream next;      // next stream in the chain
    private Object[] slots;
    private int[] flags;
    private Hashtable labels;
    private long startTime;
    /**
     * Bytes are consumed least significant bit first, and bitCount is how many unread bits remain
     * in bitBuffer.
     */
    private int bitBuffer;
    private int bitCount;
    private byte[] codeLengths;          // code-length scratch buffer (288 bytes)
    private short[] lengthTree;          // deflate literal/length tree
    private short[] distanceTree;        // deflate distance tree
    /**
     * Both tables are static and filled once by the first setWindow call, detected by distBase[0]
     * still being 0.
     */
    private static final int[] lengthBase = new int[29];
    private static final int[] distBase = new int[30];

    /**
     * Turns end of stream into EOFException, so the DataInput methods built on it never return -1.
     */
    private int readRawByte() throws IOException {
        int b = source.read();
        if (b == -1) throw new EOFException();
        return b;
    }

    /**
     * Setting finished selects the bounded DataInputStream branch in read(); open and wrap supply
     * dataIn and length.
     */
    public ResourceStream(byte b) {
        finished = true;
    }

    /**
     * state and windowSize both start at 0, so the first read() sees them equal and refills the
     * 1024-byte window.
     */
    public ResourceStream(InputStream stream) {
        wrapsStream = true;
        source = stream;
        window = new byte[1024];
    }

    /**
     * Takes ownership of the table in outSlots[9] by clearing that slot; copyLength holds len
     * until pushLabel replaces it.
     */
    public ResourceStream(Object[] outSlots, int[] outFlags, int len) {
        pushMode = true;
        copyPos = 0;
        window = new byte[1];
        slots = outSlots;
        flags = outFlags;
        copyLength = len;
        outFlags[46] = 0;
        labels = (Hashtable) outSlots[9];
        outSlots[9] = null;
    }

    /**
     * No switch case in read handles state 6, so the first read falls straight to reading a block
     * header. The tree arrays give two slots per internal node: 287 nodes for 288 symbols is 574
     * slots, and 31 nodes for 32 symbols is 62.
     */
    public ResourceStream() {
        standalone = true;
        state = 6;
        length = 0;
        bitCount = 0;
        lengthTree = new short[574];
        distanceTree = new short[62];
        codeLengths = new byte[288];
    }
    public final void clearHandler() {
        handler = null;
    }

    public final void setLength(int len) {
        length = len;
    }

    public final void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    public final void markClosed() {
        // readInternal returns -1 only when finished is also set; with finished alone it throws.
        closed = true;
        Handler.signal(this);
    }

    public final int getOutPos() {
        return outPos;
    }

    public final boolean hasNoSlots() {
        return slots == null;
    }

    public ResourceStream(InputStream stream, byte b) {
        source = stream;
    }

    public final int getElapsed() {
        // Milliseconds since markStartTime, truncated to int.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final long readLong() {
        return -1;
    }

    public final byte readByte() throws IOException {
        return (byte) readRawByte();
    }

    public final int getPosition() {
        return position;
    }

    public final int getOffset() {
        return position;
    }

    public final boolean readBoolean() throws IOException {
        return readRawByte() != 0;
    }

    public final char readChar() throws IOException {
        return (char)readVarInt();
    }

    public final String readUTF() {
        return null;
    }

    // Bytes up to '\n', a '\r' dropped; null at the end.
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int b;
        while ((b = source.read()) != '\n') {
            if (b < 0) {
                if (line.length() == 0) return null;
                break;
            }
            // Every '\r' is dropped, not just one right before '\n'.
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public final int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    public final void readFully(byte[] buf, int off, int len) throws IOException {
        // The temporary DataInputStream throws EOFException if source ends before len bytes
        // arrive.
        new DataInputStream(source).readFully(buf, off, len);
    }

    public final void readFully(byte[] buf) throws IOException {
        new DataInputStream(source).readFully(buf);
    }

    public final int getCopyLength() {
        return copyLength;
    }

    public final int getOutLimit() {
        return outLimit;
    }

    public final int readUnsignedByte() throws IOException {
        return readRawByte();
    }

    public final Hashtable takeLabels(boolean remove) {
        // With remove true the caller takes the table and later calls return null.
        Hashtable result = labels;
        if (remove) labels = null;
        return result;
    }

    // Reads an integer stored as big-endian 7-bit groups; the high bit of
    // each byte marks that another byte follows.
    private int readVarInt() throws IOException {
        int b, v;
        v = (b = readRawByte()) & 0x7f;
        while ((b&0x80) != 0) {
            v <<= 7;
            b = readRawByte();
            v |= b & 0x7f;
        }
        return v;
    }

    /**
     * Unlinks prev from the chain that starts at this and returns the new head. If prev is this,
     * the head becomes next; if prev is not found, the chain is unchanged.
     */
    public final ResourceStream detach(ResourceStream prev) {
        if (prev == this) {
            prev = next;
            next = null;
            return prev;
        }
        for (ResourceStream cur = this; cur.next != null; cur = cur.next) {
            if (cur.next == prev) {
                cur.next = prev.next;
                prev.next = null;
                break;
            }
        }
        return this;
    }

    public final short readShort() throws IOException {
        return (short)readVarInt();
    }

    public final long readLongBounded() throws IOException {
        // Returns -1 without consuming anything when fewer than 8 bytes remain before length.
        if (position + 8 > length) return -1;
        position += 8;
        return dataIn.readLong();
    }

    public final int readInt() throws IOException {
        return readVarInt();
    }

    public final int readUnsignedShort() throws IOException {
        return readVarInt();
    }

    /**
     * Positions a bounded reader on one entry of the index data. It reads a header size, skips
     * that header, drops one more short, then skips the entry offset plus a table position of
     * index*6+6; for example, index 0x8003 masks to 3, which gives a table position of 24. The
     * position starts at 0 and length is the entry's length.
     */
    public static ResourceStream open(int index) throws IOException {
        ResourceStream result = new ResourceStream((byte) 0);
        index &= 0x7FFF;
        result.dataIn = new DataInputStream(new ByteArrayInputStream(Handler.getIndexData()));
        Handler resourceIndex = Handler.getIndex();
        short headerSize = result.dataIn.readShort();
        Handler.skip(result.dataIn, headerSize);
        result.dataIn.readShort();
        int tablePos = index*6 + 6;
        int localPos = resourceIndex.getEntryOffset(index);
        result.length = resourceIndex.getEntryLength(index);
        Handler.skip(result.dataIn, localPos + tablePos);
        return result;
    }

    public static ResourceStream create(int index, String name) {
        return Handler.openStream(Handler.forIndex(index), Handler.findEntry(index, name));
    }

    public static ResourceStream wrap(InputStream stream, int len) {
        ResourceStream result = new ResourceStream((byte) 0);
        result.dataIn = new DataInputStream(stream);
        result.length = len;
        return result;
    }

    public final int getLength() {
        return length;
    }

    public final void advanceCount(int n) {
        windowSize += n;
    }

    public final int readBoundedByte() throws IOException {
        // At length this returns -1 rather than throwing.
        if (position == length) return -1;
        position++;
        return dataIn.readUnsignedByte();
    }

    public final int readBoundedShort() throws IOException {
        if (position + 2 > length) return -1;
        position += 2;
        return dataIn.readUnsignedShort();
    }

    public final int readBoundedInt() throws IOException {
        if (position+4 >  length) return -1;
        position += 4;
        return dataIn.readInt();
    }

    public final void setHandler(Handler obj) {
        handler = obj;
    }

    public final int skipBytesBounded(int n) throws IOException {
        // Clamps the skip to what remains; for example, length 10, position 7 and n 5 skip 3.
        n = Math.min(n, length-position);
        Handler.skip(dataIn, n);
        position += n;
        return n;
    }

    public final boolean pushLabel(String label) {
        // At most three labels are accepted; the fourth call returns false and changes nothing.
        if (copyPos >= 3) return false;
        copyPos++;
        copyLength = Handler.lookupLabel(label, null);
        handler = null;
        // Only the first push saves the original slots[53] into slots[90], so later pushes do not
        // overwrite it.
        if (copyPos == 1) {
            slots[90] = slots[53];
        }
        slots[53] = label;
        flags[46] = 0;
        return true;
    }

    public final void release() {
        slots = null;
        flags = null;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void resume(Handler obj, int position) {
        handler = obj;
        this.position = position;
    }

    public final void setNext(ResourceStream obj) {
        next = obj;
    }

    public final ResourceStream getNext() {
        return next;
    }

    public final Object[] getSlots() {
        return slots;
    }

    public final int getWindowSize() {
        return windowSize;
    }

    public final int[] getFlags() {
        return flags;
    }

    public final void setInput(byte[] buf, int off, int len) {
        // inLimit is an exclusive end; nextInputByte consumes from inPos up to it.
        inputBuffer = buf;
        inPos = off;
        inLimit = off + len;
    }

    public final byte[] getInputBuffer() {
        return inputBuffer;
    }

    /**
     * Clearing inputBuffer is what ends the wait loop in readInternal, and notifyAll wakes any
     * thread waiting on this object's monitor.
     */
    public final synchronized void setState(int n) {
        state = n;
        inputBuffer = null;
        notifyAll();
    }

    public final int getState() {
        return state;
    }

    public final boolean isMarked() {
        return flags[46] != 0;
    }

    public final void setMarked() {
        flags[46] = 1;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void finish(int length) {
        finished = true;
        outPos = length;
        Handler.signal(this);
    }

    public final int getLimit() {
        return length;
    }

    public final boolean isHandlerReady() {
        return handler != null && handler.isReady();
    }

    public final boolean canHandle() {
        return handler.canHandle();
    }

    public final Handler getHandlerCode() {
        return handler.getNextHandler();
    }

    /**
     * In push mode this publishes the request (outLimit = offset, state = length, inputBuffer =
     * target), signals, then repeatedly lets the current Handler service it and waits in 1000 ms
     * steps until setState clears inputBuffer. Otherwise it reads from dataIn clamped to the bytes
     * left before length.
     */
    private int readInternal(byte[] buf, int off, int len) {
        try {
            if (pushMode) {
                outLimit = off;
                state = len;
                inputBuffer = buf;
                Handler.signal(this);
                for (;;) {
                    if (finished) {
                        if (closed) return -1;
                        throw new IOException();
                    }
                    Handler handler;
                    if ((handler = this.handler) != null) handler.service(this);
                    // A finished stream is checked before each service pass, so a closed stream
                    // ends the wait with -1 and an unclosed finished one fails.
                    if (inputBuffer == null) break;
                    Handler.waitFor(this, 1000);
                }
                // A zero result means no bytes were delivered, so the request is issued again
                // through read.
                if (state != 0) return state;
                return read(buf, off, len);
            }
            // A zero-length request at the end falls through and reads 0 bytes instead of
            // reporting end of stream.
            if (position == length && len > 0) return -1;
            len = dataIn.read(buf, off, Math.min(len, length-position));
            position += len;
            return len;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private int nextInputByte() {
        // Spins on the Handler until setInput supplies more bytes; position counts the compressed
        // bytes taken during the current read call.
        while (inPos >= inLimit) {
            handler.pump(true);
        }
        position++;
        return inputBuffer[inPos++] & 0xFF;
    }

    public final void initWindow() {
        setWindow(new byte[0x8000]);
    }

    public final void setWindow(byte[] buf) {
        windowSize = (window = buf).length;
        if (distBase[0] == 0) {
            distBase[0] = 1;
            distBase[1] = 2;
            // Example: i = 4 gives (1<<2)+(1<<1)+1 = 7 for distBase[5], following 1, 2, 3, 4, 5.
            for (int i=1; i < 29; i++) {
                distBase[i+1] = (1<<(i/2))+(1<<((i-1)/2))+1;
            }
            // Lengths 3 to 10 step by 1 for the first eight codes, then the step doubles every
            // four codes (11, 13, 15, ...); code 28 is fixed at 258.
            for (int i=0, j=3; i < 28; i++) {
                lengthBase[i] = j;
                j += (i < 8) ? 1 : 1<<((i-4)/4);
            }
            lengthBase[28] = 258;
        }
    }

    /**
     * Decodes len code lengths using the code-length tree. Symbols 0 to 15 are literal lengths, 16
     * repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18 writes 11 to 138
     * zeros.
     */
    private byte[] readLengths(short[] tree, int len) {
        byte[] buf = new byte[len];
        for (int i=0;i<len;) {
            int code = decodeSymbol(tree);
            if (code < 16) {
                buf[i++] = (byte) code;
            } else {
                // Extra bits are 2 for code 16, 3 for code 17 and 7 for code 18; for example, code
                // 18 with value 5 yields 5+3+8 = 16 zeros.
                int count = readBits(code==18?7:code-14)+3;
                if (code == 18) count += 8;
                if (code > 18 || (code == 16 && i == 0) || count > len - i)
                    throw rethrow(new IOException("invalid code lengths"));
                byte fill = code > 16 ? 0 : buf[i-1];
                while (count-- > 0) buf[i++] = fill;
            }
        }
        return buf;
    }

    /**
     * Builds a canonical Huffman tree as pairs of shorts. Codes are assigned in order of length
     * from 1 to 16 and, within a length, by symbol index, with the code doubled between lengths.
     * Each code is walked from node 0 high bit first, allocating node pairs from slot 2 upward and
     * storing leaves as symbol|0x8000. Example: lengths A=1, B=2, C=2 give A code 0 at tree[0], B
     * code 10 at tree[2] and C code 11 at tree[3], with tree[1] pointing to 2.
     */
    private static void buildTree(byte[] lengths, int len, short[] tree) {
        for (int i=0; i<tree.length; i++) tree[i]=0;
        int code=0;
        short j=2;
        for (int i=1; i<=16; i++) {
            for (short k=0; k<len; k++) {
                if (lengths[k] == i) {
                    int t=0;
                    int n=i-1;
                    while (n >= 0) {
                        if ((code & (1<<n)) != 0) t++;
                        if (n == 0) break;
                        // An unset slot on the path gets a new node pair; reaching a leaf mid-path
                        // or an occupied leaf slot means the lengths do not form a valid prefix
                        // code.
                        if (tree[t] == 0) {
                            if (j + 1 >= tree.length)
                                throw rethrow(new IOException("invalid huffman code"));
                            tree[t] = j;
                            j += 2;
                        }
                        if (tree[t] < 0)
                            throw rethrow(new IOException("invalid huffman code"));
                        t = tree[t];
                        n--;
                    }
                    if (tree[t] != 0)
                        throw rethrow(new IOException("invalid huffman code"));
                    tree[t] = (short) (k | 0x8000);
                    code++;
                }
            }
            code<<=1;
        }
    }

    /**
     * Returns n bits with the first-read bit as the lowest bit of the result.
     */
    private int readBits(int n) {
        int v=0;
        for (int i=0;i<n;i++) {
            if (bitCount == 0) {
                bitBuffer = nextInputByte();
                bitCount = 8;
            }
            v |= (bitBuffer & 1) << i;
            bitBuffer >>>= 1;
            bitCount--;
        }
        return v;
    }

    /**
     * Takes one bit per step to choose between the pair at the current node until it reaches a
     * negative leaf, then masks off the leaf marker.
     */
    private int decodeSymbol(short[] tree) {
        short val=0;
        while (val >= 0) {
            if (bitCount == 0) {
                bitBuffer = nextInputByte();
                bitCount = 8;
            }
            val = tree[val + (bitBuffer & 1)];
            bitBuffer >>>= 1;
            bitCount--;
        }
        return val & 0xFFF;
    }

    /**
     * Copies byte by byte so that a distance shorter than the length repeats freshly written
     * output. On reaching outLimit it returns true with the remaining count kept for the next
     * call; on completing it leaves copyLength at -1, which the > 0 checks treat as no pending
     * copy.
     */
    private boolean flushCopy() {
        while (copyLength-- > 0) {
            window[outPos++] = window[copyPos++];
            if (copyPos == windowSize) copyPos = 0;
            if (outLimit == outPos) return true;
        }
        return false;
    }

    /**
     * Resumes any pending copy, then writes literals below 256 and expands length/distance pairs
     * above 256 until symbol 256 ends the block (false) or outLimit is reached (true, so the same
     * state resumes next read).
     */
    private boolean decodeBlock() {
        int sym;
        if (copyLength > 0 && flushCopy()) return true;
        while ((sym = decodeSymbol(lengthTree)) != 256) {
            if (sym > 256) {
                sym -= 257;
                if (sym >= lengthBase.length)
                    throw rethrow(new IOException("invalid length code"));
                copyLength = lengthBase[sym];
                // Example: symbol 265 gives sym 8, base 11, plus 8/4-1 = 1 extra bit, for 11 or
                // 12.
                if (sym > 7 && sym != 28) copyLength += readBits(sym/4-1);
                sym = decodeSymbol(distanceTree);
                if (sym >= distBase.length)
                    throw rethrow(new IOException("invalid distance code"));
                int offs = distBase[sym];
                // Example: distance code 4 has base 5 plus 4/2-1 = 1 extra bit, for 5 or 6.
                if (sym > 3) offs += readBits(sym/2-1);
                if (offs > windowSize)
                    throw rethrow(new IOException("invalid distance"));
                // A negative start wraps to the end of the circular window.
                if ((copyPos = outPos - offs) < 0) copyPos = windowSize + copyPos;
                if (flushCopy()) return true;
            } else {
                window[outPos++] = (byte)sym;
            }
            if (outLimit == outPos) return true;
        }
        return false;
    }

    public final int read() {
        try {
            if (standalone) {
                // Decodes one byte into the window and returns it from there, since a null buffer
                // skips the copy-out.
                if (read(null, 0, 1) < 1) return -1;
                return window[outPos-1] & 0xFF;
            }
            int b;
            if (wrapsStream) {
                if (state == windowSize) {
                    if ((b = source.read(window)) < 0) {
                        return -1;
                    }
                    windowSize = b;
                    state = 0;
                }
                return window[state++] & 0xFF;
            }
            if (pushMode) {
                if (read(window, 0, 1) < 0) return -1;
                return window[0] & 0xFF;
            }
            if (finished) {
                if (position == length || (b = dataIn.read()) < 0) return -1;
                position++;
                return b;
            }
            return source.read();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * In inflater mode the window is the output: outPos wraps to 0 only at the start of a call,
     * and len is clamped to the space before the window end, so one call never crosses the wrap.
     * Decoding stops at outLimit or when buffered input is exhausted, and the decoded bytes are
     * then copied out. In this mode length holds the final-block bit and state holds the block
     * type (0 stored, 1 fixed, 2 dynamic), or 3, 4 or 5 for a block of that type already in
     * progress, or 7 once finished.
     */
    public final int read(byte[] buf, int off, int len) {
        if (standalone) {
            position = 0;
            if (outPos == windowSize)
                outPos = 0;
            int start = outPos;
            len = (len < windowSize-outPos) ? len : windowSize-outPos;
            outLimit = outPos+len;
            loop: while (outLimit != outPos && inPos < inLimit) {
                switch (state) {
                case 0:  // no compression
                    // Zeroing bitCount drops the rest of the current byte, aligning the stored
                    // length to a byte boundary.
                    bitCount = 0;
                    copyLength = readBits(16);
                    readBits(16);  // skip the one's complement of the length
                    state = 3;
                    // fall through
                case 3:
                    while (copyLength > 0) {
                        copyLength--;
                        window[outPos++] = (byte) nextInputByte();
                        if (outLimit == outPos) break loop;
                    }
                    break;
                case 1:  // fixed huffman
                    // Fixed code lengths: 8 bits for symbols 0 to 143, 9 bits for 144 to 255, 7
                    // bits for 256 to 279 and 8 bits for 280 to 287; every distance code uses 5
                    // bits.
                    int i=0;
                    for (;i<144;i++) codeLengths[i]=8;
                    for (;i<256;i++) codeLengths[i]=9;
                    for (;i<280;i++) codeLengths[i]=7;
                    for (;i<288;i++) codeLengths[i]=8;
                    buildTree(codeLengths, 288, lengthTree);
                    for (i=0; i<32;i++) codeLengths[i]=5;
                    buildTree(codeLengths, 32, distanceTree);
                    state = 4;
                    // fall through
                case 4:
                    if (decodeBlock()) break loop;
                    break;
                case 2:  // dynamic huffman
                    int l, d, c;
                    l = readBits(5) + 257;
                    d = readBits(5) + 1;
                    c = readBits(4) + 4;
                    // Maps read order j to symbol k, giving the order 16, 17, 18, 0, 8, 7, 9, 6,
                    // 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15; for example, j = 5 is odd and gives
                    // 7, and j = 6 gives 8+1 = 9. Lengths not sent (j >= c) are 0.
                    for (int j=0;j<19;j++) {
                        int k=j;
                        if (k < 3) k += 16;
                        else if (k == 3) k = 0;
                        else if ((k&1) == 1) k = 7-((k-5)>>>1);
                        else k = 8+((k-4)>>>1);
                        codeLengths[k] = j<c ? (byte)readBits(3) : 0;
                    }
                    short[] bLengths = new short[36];
                    buildTree(codeLengths, 19, bLengths);
                    byte[] lengths = readLengths(bLengths, l + d);  // a repeat may cross into the distances
                    buildTree(lengths, l, lengthTree);
                    // Moves the distance lengths to the front so buildTree can read them from
                    // index 0.
                    System.arraycopy(lengths, l, lengths, 0, d);
                    buildTree(lengths, d, distanceTree);
                    state = 5;
                    // fall through
                case 5:
                    if (decodeBlock()) break loop;
                    break;
                case 7:
                    return 0;
                }
                // After the block marked final finishes, state 7 makes later reads return 0.
                // Otherwise the final-block bit is read first and then the 2-bit type.
                if (length == 1) {
                    state = 7;
                    break;
                }
                length = readBits(1);
                state = readBits(2);
            }
            if (buf != null)
                System.arraycopy(window, start, buf, off, outPos-start);
            return outPos-start;
        }

        if (wrapsStream) {
            int n;
            if (buf == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || off + len > buf.length) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            n = 0;
            // An empty buffer is refilled once through read(), which also supplies the first byte.
            // Only bytes already buffered are then copied, so a call may return fewer than len.
            if (state == windowSize) {
                if ((n = read()) < 0) return -1;
                buf[off++] = (byte) n;
                len--;
                n = 1;
            }
            len = Math.min(windowSize-state, len);
            if (len > 0) {
                System.arraycopy(window, state, buf, off, len);
                state += len;
            }
            return n + len;
        }
        return readInternal(buf, off, len);
    }

    /**
     * Dispatches on mode in the same order as read.
     */
    public final void close() throws IOException {
        if (standalone) {
            super.close();
        } else if (wrapsStream) {
            super.close();
        } else if (pushMode) {
            Handler.release(this, false);
        } else {
            Handler.closeQuietly(dataIn);
            dataIn = null;
        }
    }

    // Rethrows a checked exception from methods that do not declare it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
