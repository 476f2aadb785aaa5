/*
 * Request wrapper that adds no behaviour; every call goes to the wrapped request.
 */
package com.torrara.api.b;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {

    public RequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
