package com.pelvitec.Z7.service.task;

/**
 * An empty interface representing some task type
 */
public interface Z7ClientTaskType {
	
}
