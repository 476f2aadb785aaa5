package com.torrara.api.b;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

public class CapturingResponseWrapper extends HttpServletResponseWrapper {

    CapturingServletOutputStream outputStream;

    public CapturingResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        outputStream = new CapturingServletOutputStream(response.getOutputStream());
    }

    public CapturingServletOutputStream getCapturedStream() {
        return this.outputStream;


    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return this.outputStream;
    }
}
