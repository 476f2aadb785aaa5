package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

// A task of a program built on this code, put through the workflow: table demo_task
@Getter
@Setter
public class DemoTask {

    private Long id;
    private String name;
    private String taskType;
    private Long fzWorkflowId;
    private String fzWorkflowName;
}
