import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

// Reads example/index0 and example/index1, which the build puts on the test class path.
public class ResourceStreamTest {
    static final String ENTRY0 = "Entry 0 of index 0, read through ResourceStream.open.\n";
    static final String MOVED = "The entry that pushLabel moved the pushed stream to.\n";

    static String text(ResourceStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[10];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        return out.toString();
    }

    // Inflates source as a caller does: reads until state 7, pumping when read gives 0.
    static byte[] inflate(ReadableSource source) {
        ResourceStream inflater = new ResourceStream();
        inflater.initWindow();
        Handler feeder = new Handler(source, inflater);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        while (inflater.getState() != 7) {
            int n = inflater.read(buf, 0, buf.length);
            if (n == 0) feeder.pump(true);
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static ResourceStream over(byte[] data, int len) {
        return ResourceStream.wrap(new ByteArrayInputStream(data), len);
    }

    // A zlib body of data without its 2-byte header.
    static byte[] zlibBody(byte[] data, int level) {
        Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        // 1000 spare bytes cover stored-block overhead at level 0, where output exceeds input.
        byte[] out = new byte[data.length + 1000];
        int n = 0;
        while (!deflater.finished()) n += deflater.deflate(out, n, out.length - n);
        // Dropping the 2-byte header leaves the deflate blocks and the Adler-32 trailer, which the
        // inflater reads directly.
        return Arrays.copyOfRange(out, 2, n);
    }

    @Test
    public void inflatesAPackedEntry() {
        String text = new String(inflate(ResourceStream.create(0, "packed")));
        assertTrue(text.startsWith("This text was stored as a zlib body"));
        assertTrue(text.endsWith("inflated, inflated, inflated, inflated.\n"));
    }

    @Test
    public void inflatesStoredAndDynamicBlocksPastTheWindow() {
        // A fixed seed keeps the words, and so the compressed bodies, the same on every run; 3000
        // distinct words repeat often enough for back-references.
        Random random = new Random(1);
        StringBuffer words = new StringBuffer();
        while (words.length() < 100000) words.append("w").append(random.nextInt(3000)).append(' ');
        byte[] data = words.toString().getBytes();
        // Level 0 gives stored blocks and level 9 dynamic Huffman blocks; the step of 9 covers
        // just those two.
        for (int level = 0; level <= 9; level += 9) {
            byte[] body = zlibBody(data, level);
            assertArrayEquals(data, inflate(over(body, body.length)));
        }
    }

    @Test
    public void inflatesARepeatAcrossTheLengthLists() {
        // a final dynamic block of "aa" whose zero run covers the last literal
        // length and the first two distance lengths, then the Adler-32
        byte[] body = {13, -62, 33, 1, 0, 0, 0, 0, -112, -83, -2, -97, 16, 16, 1, 37, 0, -61};
        assertEquals("aa", new String(inflate(over(body, body.length))));
    }

    @Test
    public void inflaterReadGivesEachByteThenMinusOne() {
        ResourceStream inflater = new ResourceStream();
        inflater.initWindow();
        // With nothing pumped yet, read gives -1.
        assertEquals(-1, inflater.read());
        byte[] body = zlibBody("ab".getBytes(), 9);
        // One pump suffices: the body of "ab" fits well within the 512-byte pump buffer.
        new Handler(over(body, body.length), inflater).pump(true);
        assertEquals('a', inflater.read());
        assertEquals('b', inflater.read());
        assertEquals(-1, inflater.read());
    }

    @Test(expected = IOException.class)
    public void inflateRejectsAnInvalidLengthCode() {
        // a final fixed block whose first symbol is length code 286
        byte[] body = {0x1B, 0x03, 0, 0, 0, 0};
        inflate(over(body, body.length));
    }

    @Test(expected = EOFException.class)
    public void inflateOfCutInputEndsInPump() {
        byte[] body = zlibBody("a text that the cut leaves unfinished".getBytes(), 9);
        // Bounding the stream to half the body ends the source mid-block, so pump(true) throws
        // EOFException.
        inflate(over(body, body.length / 2));
    }

    @Test
    public void readsAnInputStreamThroughItsBuffer() {
        byte[] data = new byte[2500];
        // A period of 251 never lines up with the 700-byte reads, so a misplaced chunk shows as a
        // mismatch.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
        ResourceStream in = new ResourceStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading one byte first starts every later chunk one byte off the 700-byte boundaries.
        out.write(in.read());
        byte[] buf = new byte[700];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        assertArrayEquals(data, out.toByteArray());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buf, 0, buf.length));
    }

    @Test
    public void readsVarIntsBytesAndLines() throws IOException {
        // 0x81 0x00 is a two-byte varint: 7 bits per byte, high bit set means more follows, so (1
        // << 7) | 0 = 128.
        byte[] data = {(byte) 0x81, 0x00, 0x05, 'o', 'k', '\r', '\n', 'x'};
        ResourceStream in = new ResourceStream(new ByteArrayInputStream(data), (byte) 0);
        assertEquals(128, in.readInt());
        assertEquals(5, in.readUnsignedByte());
        // readLine drops the CR LF; the last line has no terminator but is still returned, then
        // null marks the end.
        assertEquals("ok", in.readLine());
        assertEquals("x", in.readLine());
        assertNull(in.readLine());
    }

    @Test
    public void readFullyReadsAcrossShortReads() throws IOException {
        // The first read of a SequenceInputStream gives only the 2 bytes of its first stream, so
        // readFully must read again.
        ResourceStream in = new ResourceStream(new SequenceInputStream(
            new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3})), (byte) 0);
        byte[] buf = new byte[3];
        in.readFully(buf);
        assertArrayEquals(new byte[] {1, 2, 3}, buf);
    }

    @Test(expected = EOFException.class)
    public void readFullyPastTheEndThrows() throws IOException {
        ResourceStream in = new ResourceStream(new ByteArrayInputStream(new byte[3]), (byte) 0);
        in.readFully(new byte[4]);
    }

    @Test
    public void openReadsAnIndexEntryWithinItsLength() throws IOException {
        ResourceStream in = ResourceStream.open(0);
        // The entry text is ASCII, so its char length equals its byte length.
        assertEquals(ENTRY0.length(), in.getLength());
        assertEquals(ENTRY0, text(in));
        assertEquals(-1, in.readBoundedByte());
        assertEquals(-1, in.read());
    }

    @Test
    public void skipBytesBoundedMovesThePosition() throws IOException {
        ResourceStream in = ResourceStream.open(0);
        assertEquals(ENTRY0.length() - 8, in.skipBytesBounded(ENTRY0.length() - 8));
        // readLongBounded reads big-endian, as ByteBuffer does by default.
        assertEquals(ByteBuffer.wrap(ENTRY0.getBytes(), ENTRY0.length() - 8, 8).getLong(), in.readLongBounded());
        assertEquals(-1, in.readBoundedByte());
    }

    @Test
    public void boundedReadsStopAtTheLength() throws IOException {
        byte[] data = {1, 2, 3, 4, -1, -2, -1, 8, 9};
        // Only the first 7 of 9 bytes are in bounds; 8 and 9 must never be read.
        ResourceStream in = over(data, 7);
        assertEquals(0x01020304, in.readBoundedInt());
        // Three bytes remain, too few for an int; -1 comes back and those bytes are still there
        // for the short that follows.
        assertEquals(-1, in.readBoundedInt());
        // The short is unsigned: bytes -1, -2 give 0xFFFE.
        assertEquals(0xFFFE, in.readBoundedShort());
        assertEquals(-1, in.readBoundedShort());
        assertEquals(0xFF, in.readBoundedByte());
        assertEquals(-1, in.readBoundedByte());
        assertEquals(-1, in.read(new byte[2], 0, 2));
    }

    @Test
    public void createOpensANamedEntryOrGivesNull() {
        assertEquals("Entry 'world' of index 1.\n", text(ResourceStream.create(1, "world")));
        assertNull(ResourceStream.create(1, "nowhere"));
    }

    @Test
    public void pushedStreamReadsWhatItsHandlerGives() throws IOException {
        Object[] slots = new Object[91];
        ResourceStream pushed = new ResourceStream(slots, new int[47], 0);
        new Handler(ResourceStream.open(0), pushed);
        assertEquals(ENTRY0, text(pushed));
        assertEquals(-1, pushed.read());
        pushed.close();
        // close gives the slots up.
        assertTrue(pushed.hasNoSlots());
    }

    @Test
    public void pushLabelMovesAPushedStreamAtMostThreeTimes() throws IOException {
        ResourceStream pushed = new ResourceStream(new Object[91], new int[47], 0);
        new Handler(ResourceStream.open(0), pushed);
        assertEquals('E', pushed.read());
        assertTrue(pushed.pushLabel("moved"));
        new Handler(ResourceStream.open(pushed.getCopyLength()), pushed);
        assertEquals(MOVED, text(pushed));
        assertTrue(pushed.pushLabel("moved"));
        assertTrue(pushed.pushLabel("moved"));
        // The fourth pushLabel is refused.
        assertFalse(pushed.pushLabel("moved"));
    }

    @Test(expected = IOException.class)
    public void pushedStreamFinishedWithoutMarkClosedThrows() {
        ResourceStream pushed = new ResourceStream(new Object[91], new int[47], 0);
        // finish without markClosed makes the next read fail with IOException.
        pushed.finish(0);
        pushed.read(new byte[1], 0, 1);
    }

    @Test
    public void detachUnlinksAStreamFromTheChain() {
        ResourceStream a = new ResourceStream((byte) 0);
        ResourceStream b = new ResourceStream((byte) 0);
        ResourceStream c = new ResourceStream((byte) 0);
        a.setNext(b);
        b.setNext(c);
        // detach returns the chain's head after unlinking and clears the removed stream's link;
        // detaching the head returns its successor.
        assertSame(a, a.detach(b));
        assertSame(c, a.getNext());
        assertNull(b.getNext());
        assertSame(c, a.detach(a));
        assertNull(a.getNext());
    }
}
