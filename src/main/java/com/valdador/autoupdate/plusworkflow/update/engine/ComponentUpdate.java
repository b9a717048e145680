package com.valdador.autoupdate.plusworkflow.update.engine;

import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;

import java.util.Date;

/**
 * One updatable component, the system or an installed plugin, as the host calls it.
 */
public interface ComponentUpdate {

    String key();

    UpdateState state();

    Updates getUpdates();

    Changelog getPendingChangelog();

    void check();

    void download();

    void apply(String version);

    void confirm(Date when);

    void cancel();

    void rollback(Rollback rollback);
}
