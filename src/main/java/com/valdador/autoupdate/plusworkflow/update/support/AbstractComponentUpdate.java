/*
 * Drives one component's update lifecycle as a stateless4j state machine. The lifecycle covers
 * checking the update server, downloading patches, optional validation, picking the patch chain up
 * to a requested version, confirming, applying, and restoring a rollback. Public methods such as
 * check, apply and confirm only fire events. The actual work runs in entry and exit actions
 * attached to states, and each action fires its own follow-up event. The UpdateContext is the
 * state shared by those actions, while abstract hooks let subclasses decide validation,
 * auto-confirmation, persistence and how patches and rollbacks are applied.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.common.base.Preconditions;
import com.valdador.autoupdate.patch.plusworkflow.archive.ArchiveUtils;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.download.Download;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.autoupdate.server.client.api.Project;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStoreResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that provides mechanism for updating components. Decides when to allow
 * updates for certain states.
 */
public abstract class AbstractComponentUpdate implements ComponentUpdate {

    private static final Logger log = LoggerFactory.getLogger(AbstractComponentUpdate.class);

    private final UpdateEngine engine;
    /**
     * Shared by all actions: it holds the last check time, the server's update answer, the chosen
     * version and patches, the apply-after date and the rollback. It is taken from PersistState
     * when persistentState() returns true.
     */
    private final UpdateContext context;
    private final DownloadQueue downloadQueue;
    private final StateMachine<UpdateState, UpdateEvent> stateMachine;
    private final StateSummaryMapper summaryMapper;
    private final Downloads downloads;

    /**
     * Parameterised ERROR_OCCURRED trigger that carries the Throwable into the transition to
     * ERROR.
     */
    private static final TriggerWithParameters1<Throwable, UpdateState, UpdateEvent> ERROR_TRIGGER =
            new TriggerWithParameters1<>(UpdateEvent.ERROR_OCCURRED, Throwable.class);

    /**
     * APPLY carrying the target version string; entry actions registered with
     * onEntryFrom(APPLY_TRIGGER) run only when a state is entered through this trigger.
     */
    private static final TriggerWithParameters1<String, UpdateState, UpdateEvent> APPLY_TRIGGER =
            new TriggerWithParameters1<>(UpdateEvent.APPLY, String.class);

    public AbstractComponentUpdate(Plugin plugin, UpdateEngine engine,
                                   DownloadQueue downloadQueue, StateSummaryMapper summaryMapper) {
        this.engine = engine;
        this.downloadQueue = downloadQueue;
        this.summaryMapper = summaryMapper;
        this.downloads = new Downloads(plugin.getPluginStore());
        // persistentState() is a subclass hook read here in the constructor; when true, both the
        // context and the current state come from the plugin store, so a stored postponed state
        // and its context are picked up again.
        if (persistentState()) {
            PersistState state = new PersistState(plugin);
            this.context = state.getPersistedContext();
            this.stateMachine = setup(state);
        } else {
            this.context = new UpdateContext();
            this.stateMachine = setup(null);
        }
    }

    /**
     * Builds the transition table; when persistState is given it becomes the machine's state
     * accessor and mutator, so every state change goes through it.
     */
    protected StateMachine<UpdateState, UpdateEvent> setup(PersistState persistState) {
        StateMachineConfig<UpdateState, UpdateEvent> config = new StateMachineConfig<>();
        config.configure(UpdateState.ERROR)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING);
        // The entry lambda reads the stateMachine field, which is safe because it only runs on a
        // later transition into INITIAL, such as CANCEL, after the constructor has assigned the
        // field. An unconfigured engine leaves the machine idle in INITIAL.
        config.configure(UpdateState.INITIAL)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .onEntry(() -> {
                    if (engine.isConfigured()) {
                        stateMachine.fire(UpdateEvent.CHECK);
                    }
                });
        // CheckAction fires one of the three outcome events from inside its own entry, so CHECKING
        // is left within the same fire call unless an error occurs.
        config.configure(UpdateState.CHECKING)
                .onEntry(new CheckAction())
                .permit(UpdateEvent.CHECK_NO_UPDATES, UpdateState.UP_TO_DATE)
                .permit(UpdateEvent.CHECK_UPDATES_AVAILABLE, UpdateState.UPDATES_AVAILABLE)
                .permit(UpdateEvent.CHECK_NO_CHANNEL, UpdateState.NO_UPDATES);
        // APPLY and DOWNLOAD_UPDATES both lead to DOWNLOADING; the version carried by an APPLY
        // here is not used, and the machine stops in DOWNLOADED once the download completes.
        config.configure(UpdateState.UPDATES_AVAILABLE)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .permit(UpdateEvent.APPLY, UpdateState.DOWNLOADING)
                .permit(UpdateEvent.DOWNLOAD_UPDATES, UpdateState.DOWNLOADING)
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.APPLYING_BACKUP);
        config.configure(UpdateState.UP_TO_DATE)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.APPLYING_BACKUP);
        config.configure(UpdateState.NO_UPDATES)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING);
        config.configure(UpdateState.DOWNLOADING)
                .onEntry(new DownloadAction())
                .permit(UpdateEvent.DOWNLOAD_COMPLETED, UpdateState.DOWNLOADED);
        // From DOWNLOADED, CHECK starts over; where APPLY leads is added below depending on
        // needsValidation().
        config.configure(UpdateState.DOWNLOADED)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING);
        // With validation, APPLY goes to VALIDATING and then to READY or VALIDATED_ERROR; without
        // it, APPLY goes straight to READY.
        if (needsValidation()) {
            config.configure(UpdateState.DOWNLOADED)
                    .permit(UpdateEvent.APPLY, UpdateState.VALIDATING);
            // ValidateAction picks the patches itself, because READY is then entered by
            // VALIDATION_SUCCESS and READY's onEntryFrom(APPLY_TRIGGER) action does not run.
            config.configure(UpdateState.VALIDATING)
                    .onEntryFrom(APPLY_TRIGGER, new ValidateAction(), String.class)
                    .permit(UpdateEvent.VALIDATION_SUCCESS, UpdateState.READY)
                    .permit(UpdateEvent.VALIDATION_ERROR, UpdateState.VALIDATED_ERROR);
            // A failed validation can still be forced through with CONFIRM or dropped with CANCEL.
            config.configure(UpdateState.VALIDATED_ERROR)
                    .permit(UpdateEvent.CONFIRM, UpdateState.APPLYING)
                    .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);
        } else {
            config.configure(UpdateState.DOWNLOADED)
                    .permit(UpdateEvent.APPLY, UpdateState.READY);
        }
        // PickPatchesAction runs only on entry by APPLY_TRIGGER, which reaches READY only when
        // needsValidation() is false.
        config.configure(UpdateState.READY)
                .onEntryFrom(APPLY_TRIGGER, new PickPatchesAction(), String.class)
                .permit(UpdateEvent.CONFIRM, UpdateState.APPLYING)
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);
        // Auto-confirm adds a second entry action to READY, registered after PickPatchesAction,
        // that fires CONFIRM straight into APPLYING.
        if (autoConfirm()) {
            config.configure(UpdateState.READY)
                    .onEntry(new ConfirmAction());
        }
        // No action in this class fires APPLIED_POSTPONE; ApplyAction fires only the other two
        // APPLIED events.
        config.configure(UpdateState.APPLYING)
                .onEntry(new ApplyAction())
                .permit(UpdateEvent.APPLIED_POSTPONE, UpdateState.POSTPONED_UPDATE)
                .permit(UpdateEvent.APPLIED_NEWEST, UpdateState.UP_TO_DATE)
                .permit(UpdateEvent.APPLIED_NOT_NEWEST, UpdateState.UPDATES_AVAILABLE);
        // Leaving either postponed state, by CANCEL or ERROR_OCCURRED, calls the cancelPostPoned()
        // hook.
        config.configure(UpdateState.POSTPONED_UPDATE)
                .onExit(new ExitPostPonedAction())
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);
        // ApplyBackupAction re-fires RESTORE_BACKUP after the rollback, which is the only way from
        // APPLYING_BACKUP to POSTPONED_BACKUP besides an error.
        config.configure(UpdateState.APPLYING_BACKUP)
                .onEntry(new ApplyBackupAction())
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.POSTPONED_BACKUP);
        config.configure(UpdateState.POSTPONED_BACKUP)
                .onExit(new ExitPostPonedAction())
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);

        // Every state except ERROR accepts ERROR_OCCURRED, so errors can reach ERROR from
        // anywhere; ERROR itself can only be left through CHECK.
        for (UpdateState state : UpdateState.values()) {
            if (state != UpdateState.ERROR) {
                config.configure(state)
                        .permit(UpdateEvent.ERROR_OCCURRED, UpdateState.ERROR);
            }
        }
        // Runs after the built-in table is complete, so subclasses can add or extend transitions
        // before the machine is created.
        configureStateMachine(config);
        if (persistState != null) {
            // stateless4j reads the current state through persistState.call() and writes each new
            // state through persistState.doIt().
            return new StateMachine<>(persistState.call(), persistState, persistState, config);
        } else {
            return new StateMachine<>(UpdateState.INITIAL, config);
        }
    }

    protected void configureStateMachine(StateMachineConfig<UpdateState, UpdateEvent> config) {
        // empty, for extension
    }

    @Override
    public final UpdateState state() {
        return stateMachine.getState();
    }

    protected void error(Throwable error) {
        // Guarded with canFire, so an error raised while already in ERROR is dropped rather than
        // hitting the library's unhandled-trigger handling.
        if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
            stateMachine.fire(ERROR_TRIGGER, error);
        }
    }

    /**
     * True inserts the VALIDATING step between DOWNLOADED and READY; it is read only while the
     * table is built.
     */
    protected abstract boolean needsValidation();

    /**
     * True adds ConfirmAction to READY; it is read only while the table is built.
     */
    protected abstract boolean autoConfirm();

    protected abstract boolean persistentState();

    protected abstract String getProjectName();

    protected abstract String getProjectDisplayName();

    protected abstract String getChannelName();

    protected abstract String getVersion();

    /**
     * Returning true fires VALIDATION_SUCCESS and false fires VALIDATION_ERROR; patches is the
     * chain picked for the requested version.
     */
    protected abstract boolean validate(List<Patch> patches, Downloads downloads);

    /**
     * Only a false result makes ApplyAction fire APPLIED_NEWEST or APPLIED_NOT_NEWEST; a true
     * result fires nothing, leaving the machine in APPLYING.
     */
    protected abstract boolean applyUpdates(List<Patch> patches, Downloads downloads);

    /**
     * Receives the Rollback stored by rollback(); after it returns, the machine moves on to
     * POSTPONED_BACKUP.
     */
    protected abstract void applyRollback(Rollback rollback);

    protected void cancelPostPoned() {
        // by default do nothing
    }

    /**
     * Precondition: the patch archive must already be in the plugin store; otherwise checkNotNull
     * throws a NullPointerException naming the patch.
     */
    protected Index readIndex(Patch patch) {
        PluginStoreResource resource = downloads.patchArchive(patch);
        Preconditions.checkNotNull(resource, "Patch %s was not yet downloaded", patch);
        return Safe.withInputStream(resource, ArchiveUtils::readIndex);
    }

    /**
     * The state summary is computed from the current state and context on each call, and an absent
     * newest version is reported as null.
     */
    @Override
    public Updates getUpdates() {
        return Updates.builder()
                .name(getProjectName())
                .displayName(getProjectDisplayName())
                .channel(getChannelName())
                .currentVersion(getVersion())
                .newestVersion(context.getNewestVersion().orNull())
                .stateSummary(summaryMapper.summaryOf(state(), context))
                .state(state())
                .lastCheck(context.getLastCheck())
                .updates(context.getPatches())
                .properties(context.getProperties())
                .build();
    }

    @Override
    public void check() {
        // Ignored in states that do not permit CHECK, such as DOWNLOADING or APPLYING.
        if (stateMachine.canFire(UpdateEvent.CHECK)) {
            stateMachine.fire(UpdateEvent.CHECK);
        }
    }

    @Override
    public void download() {
        // There is no canFire guard, so outside UPDATES_AVAILABLE the library's unhandled-trigger
        // handling applies; the download runs inside DownloadAction, so this call returns only
        // after it finishes.
        stateMachine.fire(UpdateEvent.DOWNLOAD_UPDATES);
    }

    @Override
    public void apply(String version) {
        // In UPDATES_AVAILABLE this only starts a download; in DOWNLOADED it selects the patches
        // up to the given version.
        if (stateMachine.canFire(UpdateEvent.APPLY)) {
            stateMachine.fire(APPLY_TRIGGER, version);
        }
    }

    @Override
    public void confirm(Date when) {
        if (stateMachine.canFire(UpdateEvent.CONFIRM)) {
            // The apply-after date is set before firing, so it is already in the context when
            // APPLYING is entered; ConfirmAction passes null.
            context.setApplyAfter(when);
            stateMachine.fire(UpdateEvent.CONFIRM);
        }
    }

    @Override
    public void cancel() {
        // There is no guard; this class's table permits CANCEL only from READY, VALIDATED_ERROR
        // and the two postponed states, all of which lead back to INITIAL.
        stateMachine.fire(UpdateEvent.CANCEL);
    }

    @Override
    public void rollback(Rollback rollback) {
        // The rollback is stored before firing because ApplyBackupAction reads it from the context
        // on entry; RESTORE_BACKUP is accepted from UPDATES_AVAILABLE and UP_TO_DATE.
        context.setRollback(rollback);
        stateMachine.fire(UpdateEvent.RESTORE_BACKUP);
    }

    public UpdateEngine getEngine() {
        return engine;
    }

    public UpdateContext getContext() {
        return context;
    }

    public StateMachine<UpdateState, UpdateEvent> getStateMachine() {
        return stateMachine;
    }


    /**
     * Base for entry and exit actions; the handler it passes to AbstractAction fires ERROR_TRIGGER
     * with the error whenever the current state permits ERROR_OCCURRED.
     */
    protected abstract class Action extends AbstractAction {
        public Action() {
            super(error -> {
                if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                    stateMachine.fire(ERROR_TRIGGER, error);
                }
            });
        }
    }


    /**
     * Records lastCheck first, so a check that fails or finds no channel still updates it. A
     * project missing from the server, or one without this component's channel, ends in
     * NO_UPDATES; otherwise the newest-update answer is stored and chooses between
     * UPDATES_AVAILABLE and UP_TO_DATE.
     */
    private class CheckAction extends Action {
        @Override
        @SneakyThrows
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            UpdateServerClient client = engine.getClient();
            context.setLastCheck(new Date());
            Project project = findProject(client);
            if (project == null || !project.getChannels().contains(getChannelName())) {
                stateMachine.fire(UpdateEvent.CHECK_NO_CHANNEL);
                return;
            }
            context.setUpdates(client.updates().checkNewest(getProjectName(), getChannelName(),
                    getVersion()));
            if (context.getUpdates().hasUpdates()) {
                stateMachine.fire(UpdateEvent.CHECK_UPDATES_AVAILABLE);
            } else {
                stateMachine.fire(UpdateEvent.CHECK_NO_UPDATES);
            }
        }

        /**
         * Linear search by exact project name; returns null when nothing matches.
         */
        private Project findProject(UpdateServerClient client) {
            for (Project project : client.getProjects().getProjects()) {
                if (project.getName().equals(getProjectName())) {
                    return project;
                }
            }
            return null;
        }
    }

    private class DownloadAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            // await() blocks the firing thread until the scheduled download finishes; only then is
            // DOWNLOAD_COMPLETED fired.
            Download download = downloadQueue.schedule(context.getUpdates(), engine.getClient());
            download.await();
            stateMachine.fire(UpdateEvent.DOWNLOAD_COMPLETED);
        }
    }


    /**
     * Takes patches from the start of context.getPatches() up to and including the first whose
     * toVersion equals the requested version. For example, patches to 1.1, 1.2 and 1.3 with
     * version 1.2 give [1.1, 1.2]. Version 2.0 matches none, so checkArgument throws and the catch
     * moves the machine to ERROR.
     */
    private class PickPatchesAction implements Action1<String> {
        @Override
        public void doIt(String version) {
            try {
                boolean found = false;
                List<Patch> patches = new ArrayList<>();
                for (Patch patch : context.getPatches()) {
                    patches.add(patch);
                    if (patch.getToVersion().equals(version)) {
                        found = true;
                        break;
                    }
                }
                Preconditions.checkArgument(found, "No patch to version [" + version + "] found");
                context.setVersion(version);
                context.setPatchesToApply(patches);
            } catch (Throwable t) {
                // As an Action1 rather than Action, this has no shared handler, so it logs the
                // error and routes it to ERROR itself.
                log.error("Error when picking patches update", t);
                if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                    stateMachine.fire(ERROR_TRIGGER, t);
                }
            }
        }
    }


    /**
     * Uses the same patch selection as PickPatchesAction, then the subclass validate() result
     * chooses VALIDATION_SUCCESS or VALIDATION_ERROR; any exception, including a version with no
     * matching patch, leads to ERROR.
     */
    private class ValidateAction implements Action1<String> {
        @Override
        public void doIt(String version) {
            try {
                boolean found = false;
                List<Patch> patches = new ArrayList<>();
                for (Patch patch : context.getPatches()) {
                    patches.add(patch);
                    if (patch.getToVersion().equals(version)) {
                        found = true;
                        break;
                    }
                }
                Preconditions.checkArgument(found, "No patch to version [" + version + "] found");
                context.setVersion(version);
                context.setPatchesToApply(patches);
                if (validate(patches, downloads)) {
                    stateMachine.fire(UpdateEvent.VALIDATION_SUCCESS);
                } else {
                    stateMachine.fire(UpdateEvent.VALIDATION_ERROR);
                }
            } catch (Throwable t) {
                log.error("Error when validating update", t);
                if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                    stateMachine.fire(ERROR_TRIGGER, t);
                }
            }
        }
    }

    private class ConfirmAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            // confirm(null) fires CONFIRM from inside READY's own entry, so auto-confirmed updates
            // pass to APPLYING without an apply-after date.
            confirm(null);
        }
    }

    private class ApplyAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            if (!applyUpdates(context.getPatchesToApply(), downloads)) {
                // Compares the newest known version with getVersion() after applying. For example,
                // newest 1.3 and current 1.3 give UP_TO_DATE, while newest 1.3 and current 1.2
                // give UPDATES_AVAILABLE.
                if (context.getNewestVersion().get().equals(getVersion())) {
                    stateMachine.fire(UpdateEvent.APPLIED_NEWEST);
                } else {
                    stateMachine.fire(UpdateEvent.APPLIED_NOT_NEWEST);
                }
            }
        }
    }

    private class ExitPostPonedAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            cancelPostPoned();
        }
    }

    private class ApplyBackupAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            applyRollback(context.getRollback());
            // The second RESTORE_BACKUP fires only if applyRollback returned without throwing.
            stateMachine.fire(UpdateEvent.RESTORE_BACKUP);
        }
    }

}
