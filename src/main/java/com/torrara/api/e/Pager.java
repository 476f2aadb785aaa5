package com.torrara.api.e;

// The pager of SuperController: fromIndex is the first index of the page (-1 when it starts past the end), toIndex the end
public class Pager {

    private static final int PAGE_SIZE = 15;

    private final int pageNo;
    public int fromIndex;
    public int toIndex;

    public Pager(int pageNo) {
        this.pageNo = pageNo;
    }

    public Pager() {
        this(1);
    }

    public void setTotal(int total) {
        fromIndex = (pageNo - 1) * PAGE_SIZE;
        toIndex = Math.min(fromIndex + PAGE_SIZE, total);
        if (fromIndex < 0 || fromIndex >= total)
            fromIndex = -1;
    }
}
