/*
 * Wraps state machine actions so that anything an action throws is logged and handed to an error
 * handler instead of reaching the code that fired the trigger. doIt is what the state machine
 * calls, and it passes the transition's source, destination and trigger to the subclass's run.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A state machine action whose failures go to an error handler instead of the firing caller.
 */
public abstract class AbstractAction implements Action1<Transition<UpdateState, UpdateEvent>> {

    private static final Logger log = LoggerFactory.getLogger(AbstractAction.class);

    /**
     * Called once for each failed run, after the failure is logged. An exception thrown by the
     * handler itself does reach the firing caller.
     */
    private final Consumer<Throwable> errorHandler;

    protected AbstractAction(Consumer<Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void doIt(Transition<UpdateState, UpdateEvent> transition) {
        try {
            run(transition.getSource(), transition.getDestination(), transition.getTrigger());
        } catch (Throwable t) {
            log.error("Action {} failed on {}", getClass().getSimpleName(), transition.getTrigger(), t);
            errorHandler.accept(t);
        }
    }

    protected abstract void run(UpdateState from, UpdateState to, UpdateEvent trigger);
}
