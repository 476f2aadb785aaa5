/*
 * Tee stream: each byte written through the overridden write methods goes to an in-memory copy and
 * to the target stream, and flush passes through to both.
 */
package com.torrara.api.b;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CapturingServletOutputStream extends ServletOutputStream {

    private final OutputStream target;
    /**
     * Holds the written bytes in order; getBuffer exposes it so the body can be read after
     * writing.
     */
    ByteArrayOutputStream copy = new ByteArrayOutputStream();

    public CapturingServletOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }

    public ByteArrayOutputStream getBuffer() {
        return copy;
    }

    public final OutputStream getTarget() {
        return target;
    }

    @Override
    public void write(int b) throws IOException {
        // The copy is written before the target, so a byte reaches the copy even if the target
        // write throws.
        copy.write(b);
        target.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        copy.write(b);
        target.write(b);
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        target.flush();
        copy.flush();
    }
}
