/*
 * A bean with Lombok accessors for one workflow record of a task: the table and row it points at,
 * its workflow, creator, times, progress and status.
 */
package com.torrara.api.entity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FzWorkflowData {

    private Long id;
    private String taskTable;
    private Long taskId;
    private String taskName;
    private String taskType;
    private String taskSeq;
    private Long fzWorkflowId;
    private String fzWorkflowName;
    private Long createrId;
    private String createrName;
    private LocalDateTime gmtCreate;
    private LocalDateTime gmtModify;
    private Integer progress;
    private String status;
    private String frMemberName;
}
