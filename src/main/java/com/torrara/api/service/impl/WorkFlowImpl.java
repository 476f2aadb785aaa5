/*
 * Spring component implementing IWorkFlow with a callback that does nothing and a getTaskType that
 * returns an empty string.
 */
package com.torrara.api.service.impl;

import com.torrara.api.entity.WorkflowCallback;
import com.torrara.api.service.IWorkFlow;

import org.springframework.stereotype.Component;

@Component
public class WorkFlowImpl implements IWorkFlow {

	@Override
	public void callback(WorkflowCallback callback) {
		
	}

	@Override
	public String getTaskType() {
		return "";
	}

	
}
