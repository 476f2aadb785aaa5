/*
 * A bean with Lombok accessors pairing an id with status text.
 */
package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkflowStatus {

    private Long id;
    private String status;
}
