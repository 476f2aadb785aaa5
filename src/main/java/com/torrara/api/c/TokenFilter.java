/*
 * Servlet filter that gates requests on a token header. Paths ending in /login or /student/saveOne
 * pass straight through. Other requests pass when the token exists as a Redis key or the method is
 * GET; otherwise they get 401 without reaching the chain. GET requests with a numeric id parameter
 * also record the token under that id in CacheManager's in-memory map.
 */
package com.torrara.api.c;

import com.torrara.api.component.CacheManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class TokenFilter implements Filter {

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String requestURI = request.getRequestURI();
        System.out.println("requestURI=" + requestURI);

        if (requestURI.endsWith("/login") || requestURI.endsWith("/student/saveOne")) {
            chain.doFilter(request, response);
        } else {
            String method = request.getMethod();
            String token = request.getHeader("token");

            if (CacheManager.verifyToken(token) || "get".equals(method.toLowerCase())) {
                String obj = request.getParameter("id");

                System.out.println("obj is " + obj + ":" + request.getAttribute("id"));

                // Up to nine digits keeps the value below int's limit (at most 999999999), so
                // Integer.valueOf cannot overflow; the stored token is null for a GET sent without
                // one.
                if (obj != null && obj.matches("\\d{1,9}") && "get".equals(method.toLowerCase())) {
                    System.out.println("caching----->");
                    CacheManager.put(Integer.valueOf(obj), token);
                }

                chain.doFilter(request, response);
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }

    }
}
