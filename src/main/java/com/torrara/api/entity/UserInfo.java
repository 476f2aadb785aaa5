/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrara.api.entity;

public class UserInfo {
}
