package torrovia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the streams in turn, moving to the next when one ends. The last stream's -1 is handed
 * back as it is: on a serial port that is a read timeout, and the stream goes on. Each byte read
 * is also written to trace when trace is not null.
 */
public class WrappedInputStream extends InputStream {

    private final InputStream[] streams;
    private final OutputStream trace;
    private int current = 0;

    public WrappedInputStream(InputStream[] streams, OutputStream trace) {
        this.streams = streams;
        this.trace = trace;
    }

    @Override
    public int read() throws IOException {
        int b = streams[current].read();
        while (b == -1 && current < streams.length - 1)
            b = streams[++current].read();
        if (b != -1 && trace != null)
            trace.write(b);
        return b;
    }
}
