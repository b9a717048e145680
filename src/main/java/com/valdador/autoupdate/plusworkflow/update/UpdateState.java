/*
 * Lists the states a component update can be in, from before the first check through download,
 * validation, applying, postponing, rollback and error.
 */
package com.valdador.autoupdate.plusworkflow.update;

public enum UpdateState {
    INITIAL,
    CHECKING,
    UP_TO_DATE,
    UPDATES_AVAILABLE,
    NO_UPDATES,
    DOWNLOADING,
    DOWNLOADED,
    VALIDATING,
    VALIDATED_ERROR,
    READY,
    APPLYING,
    POSTPONED_UPDATE,
    APPLYING_BACKUP,
    POSTPONED_BACKUP,
    ERROR
}
