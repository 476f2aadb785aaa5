/*
 * Collects every IWorkFlow bean that Spring passes to the constructor and indexes it by task type,
 * so a caller picks a handler by type; the Lombok getter hands out the map itself.
 */
package com.torrara.api.service.processor;

import com.torrara.api.service.IWorkFlow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.springframework.stereotype.Component;

// Maps each IWorkFlow bean's task type to that bean
@Getter
@Component
public class WorkFlowFactory {

    private final Map<String, IWorkFlow> workFlowMap = new HashMap<>();

    public WorkFlowFactory(List<IWorkFlow> workFlows) {
        // A later bean with the same task type replaces the earlier one, so each type keeps
        // exactly one handler.
        for (IWorkFlow workFlow : workFlows)
            workFlowMap.put(workFlow.getTaskType(), workFlow);
    }
}
