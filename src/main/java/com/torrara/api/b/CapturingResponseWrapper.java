/*
 * Wraps a response so that everything written through its output stream or writer goes both to the
 * client and to an in-memory copy, which callers read via getCapturedStream.
 */
package com.torrara.api.b;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class CapturingResponseWrapper extends HttpServletResponseWrapper {

    CapturingServletOutputStream outputStream;
    PrintWriter writer;

    public CapturingResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        // The real output stream is requested from the response here, while the wrapper is being
        // built.
        outputStream = new CapturingServletOutputStream(response.getOutputStream());
    }

    public CapturingServletOutputStream getCapturedStream() {
        return this.outputStream;


    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return this.outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(outputStream, getCharacterEncoding()));
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // The writer buffers its own characters; flushing it first pushes pending text into both
        // streams before the underlying response is flushed.
        if (writer != null)
            writer.flush();
        super.flushBuffer();
    }
}
