package com.torrara.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

// A signed-in user as the program keeps it in Redis
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DemoUser implements Serializable {

    private Long id;
    private String name;
    private Long frRoleId;
}
