// What a Handler reads its input from; ResourceStream is one.
public interface ReadableSource {
    /**
     * A negative count means the source has ended; Handler then stops reading it.
     */
    int read(byte[] buf, int off, int len);

    Handler getHandler();
}
