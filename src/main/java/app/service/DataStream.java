/*
 * An InputStream wrapper that adds the bytes each read returns to count. The read that pushes the
 * total past 33554432 bytes throws ContentTooLargeException.
 */
package app.service;

import app.webbridge.ContentTooLargeException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read through it and fails with ContentTooLargeException past 32 MiB. */
public final class DataStream extends FilterInputStream {
    public final int kind;
    public long count;

    public DataStream(InputStream in, int kind) {
        super(in);
        this.kind = kind;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 marks end of stream, so only a real byte is counted.
        if (b >= 0) add(1);
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        // n is -1 at end of stream, and 0 when len is 0; neither adds.
        if (n > 0) add(n);
        return n;
    }

    private void add(int n) throws ContentTooLargeException {
        count += n;
        // 33554432 bytes is 32 MiB.
        if (count > 33554432L) throw new ContentTooLargeException();
    }
}
