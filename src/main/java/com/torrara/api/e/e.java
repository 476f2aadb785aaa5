/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrara.api.e;

public class e {
}
