/*
 * A bean with Lombok accessors holding a task id, a result and a user.
 */
package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkflowCallback {

    private Long taskId;
    private Integer result;
    private Long userId;
    private String userName;
}
