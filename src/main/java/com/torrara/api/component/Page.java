/*
 * Holds one page of results with its number, size, total row count and page count. The
 * four-argument constructor derives totalPage from the count and size. The no-argument constructor
 * keeps the defaults: page 1 of 15, with a count of 1 and one page. Each setter changes only its
 * own field, so setTotalCount or setPageSize leaves totalPage as it was.
 */
package com.torrara.api.component;

import java.util.ArrayList;
import java.util.List;

public class Page<T> extends PageEntity {
	protected Integer currentPage = 1;
	protected Integer pageSize = 15;
	protected Integer totalPage = 1;
	protected Integer totalCount = 1;
	protected List<T> list = new ArrayList<T>();

	public Page() {
	}

	public Page(Integer currentPage, Integer pageSize, Integer totalCount, List<T> list) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
		this.list = list;
		// Unboxing means a null count or size throws here.
		this.totalPage = getTotalPage(totalCount, pageSize);
	}

	// The number of pages that totalCount rows fill, pageSize to a page
	private Integer getTotalPage(Integer totalCount, Integer pageSize) {
		// Rounds up: 31 rows at 15 per page gives 45/15 = 3, 30 rows gives 44/15 = 2, 0 rows gives
		// 0, and a size of 0 throws ArithmeticException.
		return (totalCount + pageSize - 1) / pageSize;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(Integer totalPage) {
		this.totalPage = totalPage;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

}
