package com.torrara.api.service;

import com.torrara.api.entity.WorkflowCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

// The program's IWorkFlow for tasks of type "demo": keeps the callbacks it is given
@Component
public class DemoWorkFlow implements IWorkFlow {

    public static final List<WorkflowCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    @Override
    public void callback(WorkflowCallback callback) {
        CALLBACKS.add(callback);
    }

    @Override
    public String getTaskType() {
        return "demo";
    }
}
