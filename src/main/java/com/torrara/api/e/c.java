package com.torrara.api.e;

// The pager of SuperController: W is the first index of the page (-1 when it starts past the end), X the end
public class c {

    private static final int PAGE_SIZE = 15;

    private final int pageNo;
    public int W;
    public int X;

    public c(int pageNo) {
        this.pageNo = pageNo;
    }

    public c() {
        this(1);
    }

    public void b(int total) {
        W = (pageNo - 1) * PAGE_SIZE;
        X = Math.min(W + PAGE_SIZE, total);
        if (W < 0 || W >= total)
            W = -1;
    }
}
