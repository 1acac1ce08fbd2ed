/*
 * Prints resource streams read three ways: opened or created directly and drained by text;
 * inflated while a Handler pumps input whenever a read yields nothing, until getState returns 7;
 * and read from a constructed stream that Handlers are bound to before and after pushLabel.
 */
import java.io.ByteArrayOutputStream;

// Reads the indexes beside this file (index0, index1) through ResourceStream.
public class Example {
    public static void main(String[] args) throws Exception {
        System.out.print("open(0): " + text(ResourceStream.open(0)));
        System.out.print("create(1, \"hello\"): " + text(ResourceStream.create(1, "hello")));

        ResourceStream inflater = new ResourceStream();
        inflater.initWindow();
        Handler feeder = new Handler(ResourceStream.create(0, "packed"), inflater);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        while (inflater.getState() != 7) {
            int n = inflater.read(buf, 0, buf.length);
            // A zero-byte read means the stream needs input, so pump(true) hands it up to 512
            // source bytes, or throws EOFException once the source is exhausted rather than
            // looping forever.
            if (n == 0) feeder.pump(true);
            out.write(buf, 0, n);
        }
        System.out.print("inflated \"packed\":\n" + out);

        ResourceStream pushed = new ResourceStream(new Object[91], new int[47], 0);
        new Handler(ResourceStream.open(0), pushed);
        System.out.println("pushed, entry 0: " + new String(buf, 0, pushed.read(buf, 0, 8)) + "...");
        pushed.pushLabel("moved");
        new Handler(ResourceStream.open(pushed.getCopyLength()), pushed);
        System.out.print("pushed, moved: " + text(pushed));
        pushed.close();
    }

    static String text(ResourceStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        // Copying stops at the first read of zero or less, not only at -1.
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        return out.toString();
    }
}
