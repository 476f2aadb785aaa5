/*
 * Implementations take a WorkflowCallback and name the task type they handle.
 */
package com.torrara.api.service;

import com.torrara.api.entity.WorkflowCallback;

public interface IWorkFlow {

    void callback(WorkflowCallback callback);

    String getTaskType();
}
