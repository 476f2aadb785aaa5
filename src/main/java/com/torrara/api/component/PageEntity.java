/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrara.api.component;

public class PageEntity {
}
