package com.torrara.api.controller;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// A controller of the program built on this code, behind TokenFilter and FrComponent
@RestController
public class DemoController {

    public static final AtomicInteger CALLS = new AtomicInteger();

    @RequestMapping({"/demo/echo", "/demo/login", "/demo/loginless"})
    public String echo() {
        CALLS.incrementAndGet();
        return "reached";
    }
}
