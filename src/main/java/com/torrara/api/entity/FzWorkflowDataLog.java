/*
 * A bean with Lombok accessors for one log entry: task id and sequence, an agree flag, comments,
 * time and creator.
 */
package com.torrara.api.entity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FzWorkflowDataLog {

    private Long id;
    private Long taskId;
    private String taskSeq;
    private Integer agreeOrNot;
    private String comments;
    private LocalDateTime gmtCreate;
    private Long createrId;
    private String createrName;
}
