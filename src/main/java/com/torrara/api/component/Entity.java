/*
 * Carries a page of rows with total count, page number and size, defaulting to page 1 of 15.
 */
package com.torrara.api.component;

import java.util.List;

public class Entity {

	public List list;
	public int totalCount;
	public int currentPage = 1;
	public int pageSize = 15;

}
