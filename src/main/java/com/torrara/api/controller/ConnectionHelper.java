package com.torrara.api.controller;

class ConnectionHelper {
    public static void handle(String str, boolean flag) {
    }
}
