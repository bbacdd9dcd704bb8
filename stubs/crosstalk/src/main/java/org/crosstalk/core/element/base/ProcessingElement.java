/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.exception.XTProcessingException;

/**
 * A processing element with id, type, predecessors, a context, problems and a task monitor.
 */
public abstract class ProcessingElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final List<ProcessingElement> predecessors = new ArrayList<>();
    private final List<ProcessingProblem> problems = new ArrayList<>();
    private final transient TaskMonitor taskMonitor = new TaskMonitor();
    private boolean processed = false;

    protected XTContext context = new XTContextImpl();

    protected ProcessingElement(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public void addPredecessor(ProcessingElement predecessor) {
        predecessors.add(predecessor);
    }

    public XTContext getContext() {
        return context;
    }

    public void addProblem(ProcessingProblem problem) {
        problems.add(problem);
    }

    public List<ProcessingProblem> getProblems() {
        return problems;
    }

    public TaskMonitor getTaskMonitor() {
        return taskMonitor;
    }

    /**
     * Processes each predecessor not yet processed and takes its context (a new empty one without
     * predecessors, one holding all their entities with several), then runs this element's step.
     */
    public void process() throws XTProcessingException {
        for (ProcessingElement predecessor : predecessors) {
            if (!predecessor.processed) {
                predecessor.process();
            }
        }
        if (predecessors.size() == 1) {
            context = predecessors.get(0).getContext();
        } else {
            context = new XTContextImpl();
            predecessors.forEach(predecessor -> predecessor.getContext().streamAll().forEach(context::add));
        }
        processStep();
        processed = true;
    }

    protected abstract void processStep() throws XTProcessingException;
}
