package com.valdador.autoupdate.plusworkflow.update.engine;

import java.util.Collection;

/**
 * Gives the components of one kind that are there now.
 */
public interface ComponentUpdater {

    Collection<ComponentUpdate> getComponents();
}
