/*
 * Turns an update state into one sentence for display, filling in versions from the component's
 * update context. States up to DOWNLOADED name the newest offered version. The validation, ready,
 * applying and postponed-update states name the version being applied, from context.getVersion.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.valdador.autoupdate.plusworkflow.update.UpdateState;

import org.springframework.stereotype.Component;

/**
 * Says in one plain sentence what a component's state means.
 */
@Component
public class StateSummaryMapper {

    public String summaryOf(UpdateState state, UpdateContext context) {
        // The or call supplies "unknown" when no newest version is known, so UPDATES_AVAILABLE
        // then reads "Version unknown is available.". The value is computed for every state, even
        // those that never use it.
        String newest = context.getNewestVersion().or("unknown");
        switch (state) {
            case INITIAL:
                return "Not checked for updates yet.";
            case CHECKING:
                return "Checking for updates.";
            case UP_TO_DATE:
                return "Up to date.";
            case UPDATES_AVAILABLE:
                return "Version " + newest + " is available.";
            case NO_UPDATES:
                return "The update server offers no updates for this project and channel.";
            case DOWNLOADING:
                return "Downloading the updates to version " + newest + ".";
            case DOWNLOADED:
                return "The updates to version " + newest + " are downloaded.";
            case VALIDATING:
                // From here on, the text names the version the update targets rather than the
                // newest one offered.
                return "Validating the update to version " + context.getVersion() + ".";
            case VALIDATED_ERROR:
                return "The update to version " + context.getVersion() + " did not pass validation.";
            case READY:
                return "The update to version " + context.getVersion() + " is ready to apply.";
            case APPLYING:
                return "Applying the update to version " + context.getVersion() + ".";
            case POSTPONED_UPDATE:
                return "The update to version " + context.getVersion() + " is applied "
                        + (context.getApplyAfter() == null ? "at the next restart." : "after " + context.getApplyAfter() + ".");
            case APPLYING_BACKUP:
                return "Preparing the rollback.";
            case POSTPONED_BACKUP:
                return "The rollback is applied at the next restart.";
            // ERROR shares its text with default, so a state that has no case of its own also
            // reads "The last operation failed.". A null state throws NullPointerException at the
            // switch.
            case ERROR:
            default:
                return "The last operation failed.";
        }
    }
}
