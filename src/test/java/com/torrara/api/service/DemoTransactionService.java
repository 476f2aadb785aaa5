package com.torrara.api.service;

import com.torrara.annotation.Transaction;
import com.torrara.api.bean.DemoItem;
import com.torrara.api.service.impl.SuperServiceImpl;

import org.springframework.stereotype.Component;

// A service of the program that saves two rows in one @Transaction, then fails when asked
@Component
public class DemoTransactionService {

    @Transaction
    public String saveTwo(String name, boolean fail) {
        SuperServiceImpl<DemoItem> service = new SuperServiceImpl<>();
        service.save(DemoItem.of(name, 1));
        service.save(DemoItem.of(name, 2));
        if (fail)
            throw new IllegalStateException("fails after two saves");
        return "saved";
    }
}
