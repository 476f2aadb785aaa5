/*
 * Offers a static handle hook taking a message and close flag; its body is empty.
 */
package com.torrara.api.controller;

class ConnectionHelper {
    public static void handle(String message, boolean isClose) {
    }
}
