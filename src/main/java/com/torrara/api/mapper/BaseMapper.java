/*
 * Declares an empty generic interface with no methods.
 */
package com.torrara.api.mapper;

public interface BaseMapper<T> {
}
