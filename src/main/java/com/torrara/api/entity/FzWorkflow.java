package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FzWorkflow {

    private Long id;
    // The people of the chain joined by "-", e.g. "starter-alice-bob"
    private String definition;
}
