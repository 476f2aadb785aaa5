/*
 * Empty class with no fields or methods.
 */
package com.torrara.api.bean;

public class SuperBean {
}
