package com.torrara.api.bean;

import com.torrara.api.component.Page;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

// An entity bean of a program built on this code: table demo_item
@Getter
@Setter
public class DemoItem extends Page<DemoItem> {

    private Long id;
    private String name;
    private String note;
    private Integer qty;
    private LocalDateTime gmtCreate;
    private Integer delFlag;

    public static DemoItem of(String name, Integer qty) {
        DemoItem item = new DemoItem();
        item.setName(name);
        item.setQty(qty);
        return item;
    }
}
