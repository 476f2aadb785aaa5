/*
 * Declares no members of its own; everything comes from the class it extends.
 */
package com.torrara.api.component;

import com.torrara.api.e.d;

public class UiTable extends d {
}
