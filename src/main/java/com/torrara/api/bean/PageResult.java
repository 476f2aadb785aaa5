/*
 * Holds one page of records with the total match count, page number and size, all set once by its
 * constructor.
 */
package com.torrara.api.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PageResult<T> {

    private Integer total;
    private Integer current;
    private Integer size;
    private List<T> records;
}
