/*
 * Replays a byte array, already read from a request body, as a servlet input stream, so the body
 * can be read again after it has been consumed.
 */
package com.torrara.api.b;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CachedBodyServletInputStream extends ServletInputStream {

    private ByteArrayInputStream buffer;
    private boolean finished;

    {
        finished = false;
    }

    public CachedBodyServletInputStream(byte[] cached) {
        this.buffer = new ByteArrayInputStream(cached);
    }


    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        // Always ready, because all data is already in memory and reads never block.
        return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
        throw new UnsupportedOperationException();
    }

    public final InputStream getBuffer() {
        return this.buffer;
    }


    @Override
    public int read() throws IOException {
        // Reads one byte from the in-memory copy; end of data (-1) sets finished, so isFinished
        // reports true only after a read has reached the end.
        int read = buffer.read();
        if (read == -1) {
            finished = true;
        }
        return read;
    }

    @Override
    public int available() {
        return this.buffer.available();
    }
}
