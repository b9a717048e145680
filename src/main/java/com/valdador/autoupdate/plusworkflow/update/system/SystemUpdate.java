/*
 * Updates the PlusWorkflow system itself through the lifecycle of AbstractComponentUpdate, with
 * validation required, no automatic confirmation and persistent state. Neither applyUpdates nor
 * applyRollback changes installed files here: each saves a PatcherPlan and copies patcher.jar
 * under .patcher in the context root, and applyUpdates also stages archives in .patcher/pending.
 * cancelPostPoned removes the plan and staged archives, and the constructor fires CANCEL for a
 * postponed state whose plan is already gone. Rollback candidates come from Rollbacks and the
 * running version from SystemVersionResolver.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.google.common.base.Optional;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.support.AbstractComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.support.StateSummaryMapper;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.SystemVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class SystemUpdate extends AbstractComponentUpdate{

    private static final Logger log = LoggerFactory.getLogger(SystemUpdate.class);
    private final Context context;
    private final SystemVersionResolver versionResolver;
    private final Plugin plugin;
    private final Rollbacks rollbacks;

    @Autowired
    public SystemUpdate(Plugin plugin, Context context, SystemVersionResolver versionResolver, UpdateEngine engine, DownloadQueue downloadQueue, StateSummaryMapper summaryMapper, Rollbacks rollbacks) {
        super(plugin, engine, downloadQueue, summaryMapper);
        this.versionResolver = versionResolver;
        this.context = context;
        this.plugin = plugin;
        this.rollbacks = rollbacks;
        // Both properties are captured once at construction, so the rollbacks list reflects the
        // backups present at that moment.
        getContext().getProperties().put("systemVersion", SystemVersion.getVersion());
        getContext().getProperties().put("rollbacks", rollbacks.discover());
        // Cancel a postponed update whose patcher plan no longer exists
        UpdateState state = getStateMachine().getState();
        // Only the two postponed states rely on a saved plan; any other state is left untouched
        // even when no plan exists.
        if(state == UpdateState.POSTPONED_BACKUP || state == UpdateState.POSTPONED_UPDATE){
            if(!PatcherPlan.load(context).isPresent()){
                getStateMachine().fire(UpdateEvent.CANCEL);
            }
        }
    }

    @Override
    protected boolean autoConfirm() {
        return false;
    }

    @Override
    protected boolean needsValidation() {
        return true;
    }

    @Override
    protected boolean persistentState() {
        return true;
    }

    @Override
    public String key() {
        return "plusworkflow";
    }

    /**
     * Returns null until the engine is configured, since the project name comes from its config;
     * getChannelName below follows the same rule.
     */
    @Override
    protected String getProjectName() {
        if(getEngine().isConfigured()){
            return getEngine().getConfig().getSystemProject();
        }
        return null;
    }

    @Override
    protected String getProjectDisplayName() {
        return "PlusWorkflow";
    }

    @Override
    protected String getChannelName() {
        if(getEngine().isConfigured()){
            return getEngine().getConfig().getSystemChannel();
        }
        return null;
    }

    /**
     * If the version cannot be resolved, error is called with an IllegalStateException, and should
     * error return, orNull yields null.
     */
    @Override
    protected String getVersion() {
        final Optional<String> optional = versionResolver.get();
        if(!optional.isPresent()){
            error(new IllegalStateException("Cannot resolve system version"));
        }
        return optional.orNull();
    }

    /**
     * Reads each pending patch's index and folds its added, deleted and updated entries into one
     * Changelog starting from Changelog.none(), so an empty patch list gives none().
     */
    @Override
    public Changelog getPendingChangelog() {
       return this.getContext().getPatchesToApply().stream()
               .map(this::readIndex)
               .map(index -> Changelog.builder()
                       .added(index.getAdded())
                       .deleted(index.getDeleted())
                       .updated(index.getUpdated())
                       .build())
               .reduce(Changelog.none(), Changelog::merge);
    }

    @Override
    @SneakyThrows
    protected boolean applyUpdates(List<Patch> patches, Downloads download) {
        final File patcherHome = new File(context.getRoot(), ".patcher");
        patcherHome.mkdirs();
        final File pendingDir = new File(patcherHome, "pending");
        pendingDir.mkdirs();
        for(Patch patch : patches){
            final File target = new File(pendingDir, patch.getId().toString());
            try(InputStream in = download.patchArchive(patch).getInputStream();
                FileOutputStream outputStream = new FileOutputStream(target)) {
                IOUtils.copy(in, outputStream);
            }
        }
        // The plan refers to patches only by id, the same names the staged files were given above,
        // so the two must stay in step.
        List<UUID> patchesIds = new ArrayList<>();
        for(Patch patch : patches){
            patchesIds.add(patch.getId());
        }
        PatcherPlan plan = PatcherPlan.builder()
                    .client(PatcherPlan.ClientContext.builder().environment(getEngine().getConfig().getEnvironment())
                    .token(getEngine().getConfig().getApiToken()).build())
                    .serverURI(getEngine().getConfig().getServerUrl())
                    .version(context.getCurrentVersion())
                    .patches(patchesIds)
                    .rollbacks(Collections.emptyList())
                    .applyAfter(getContext().getApplyAfter())
                    .build();
        plan.save(context);
        // patcher.jar is copied from the plugin resource on every apply, overwriting any earlier
        // copy.
        final Resource resource = plugin.getResource("patcher.jar");
        final File patcherBin = new File(context.getRoot(), ".patcher/patcher.jar");
        try(InputStream inputStream = resource.getInputStream()){
            FileUtils.copyInputStreamToFile(inputStream, patcherBin);
        }
        // Exposes the plan's applyAfter, the value taken from the context above, among the context
        // properties.
        getContext().getProperties().put("applyAfter", plan.getApplyAfter());
        getStateMachine().fire(UpdateEvent.APPLIED_POSTPONE);
        return true;
    }

    @Override
    @SneakyThrows
    protected boolean validate(List<Patch> patches, Downloads download) {
        final Validator validator = new Validator(context);
        // Only the first patch is validated
        final File temp = File.createTempFile("temp", ".patch");
        try {
            final Patch patch = patches.get(0);
            try (InputStream in = download.patchArchive(patch).getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(temp)) {
                IOUtils.copy(in, outputStream);
            }
            try(Archive archive = new Archive(temp)){
                archive.open();
                ValidationResult validationResult = validator.validate(archive);
                log.info(validationResult.toFormattedString());
                getContext().getProperties().put("validationResult", validationResult);
                return validationResult.valid();
            }
        } finally {
            temp.delete();
        }
    }

    @Override
    @SneakyThrows
    protected void cancelPostPoned() {
        final File patcherHome = new File(context.getRoot(), ".patcher");
        patcherHome.mkdirs();
        final File pendingDir = new File(patcherHome, "pending");
        // A rollback plan leaves no pending folder behind.
        pendingDir.mkdirs();
        // cleanDirectory needs an existing directory, hence the mkdirs just above; deleteQuietly
        // does not fail when no plan file exists.
        FileUtils.cleanDirectory(pendingDir);
        FileUtils.deleteQuietly(new File(patcherHome, "patcher.plan"));
    }

    @Override
    @SneakyThrows
    protected void applyRollback(Rollback rollback) {
        // Rollbacks are resolved in order; only the first one is validated
        final Validator validator = new Validator(context);
        // resolve throws IllegalStateException when the rollback is not in the current chain;
        // otherwise order runs from the backup matching the running version to the target, e.g.
        // [2.0→1.9, 1.9→1.8] for target 1.9→1.8.
        final List<Rollback> order = rollbacks.resolve(rollback);
        final File temp = File.createTempFile("temp", ".patch");
        try {
            // order.get(0) is the step undone first, matching the running version; the file its
            // resolve returns is copied to temp before being opened as an Archive.
            try (InputStream in = new FileInputStream(order.get(0).resolve(context));
                 FileOutputStream outputStream = new FileOutputStream(temp)) {
                IOUtils.copy(in, outputStream);
            }
            try(Archive archive = new Archive(temp)){
                archive.open();
                ValidationResult validationResult = validator.validate(archive);
                log.info("Rollback {} validation result: {}", rollback, validationResult.toFormattedString());
                // A failed validation throws before any plan is written, so nothing under .patcher
                // changes.
                if(!validationResult.valid()){
                    throw new IllegalStateException("Validation failed when rolling back updates");
                }
            }
            final File patcherHome = new File(context.getRoot(), ".patcher");
            patcherHome.mkdirs();
            // The plan lists backup file names in chain order with an empty patch list and no
            // applyAfter; unlike applyUpdates, nothing is staged in pending and no state event is
            // fired.
            List<String> rollbackNames = new ArrayList<>();
            for(Rollback rb : order){
                rollbackNames.add(rb.getFileName());
            }
            PatcherPlan plan = PatcherPlan.builder()
                    .client(PatcherPlan.ClientContext.builder().environment(getEngine().getConfig().getEnvironment())
                            .token(getEngine().getConfig().getApiToken()).build())
                    .serverURI(getEngine().getConfig().getServerUrl())
                    .version(context.getCurrentVersion())
                    .patches(Collections.emptyList())
                    .rollbacks(rollbackNames)
                    .build();
            plan.save(context);
            final Resource resource = plugin.getResource("patcher.jar");
            final File patcherBin = new File(context.getRoot(), ".patcher/patcher.jar");
            try(InputStream inputStream = resource.getInputStream()){
                FileUtils.copyInputStreamToFile(inputStream, patcherBin);
            }
        } finally {
            temp.delete();
        }
    }
}
