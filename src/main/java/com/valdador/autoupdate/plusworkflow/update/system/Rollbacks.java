/*
 * Finds rollback backups under .patcher/backups and orders them into a chain that starts at the
 * running system version. discover reads each .backup archive's meta into a Rollback, then
 * repeatedly takes the newest backup whose from-version matches the current version and follows
 * its to-version. resolve cuts that chain at a requested rollback, so reaching it means undoing
 * every step before it as well.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.PatternFilenameFilter;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class Rollbacks {

    private static final Logger log = LoggerFactory.getLogger(Rollbacks.class);
    private final Context context;
    private final SystemVersionResolver versionResolver;

    private static final PatternFilenameFilter BACKUP = new PatternFilenameFilter(".*\\.backup");

    /**
     * Returns the discovered chain up to and including rb, e.g. chain [A, B, C] with rb = B gives
     * [A, B]; if rb is not in the chain, checkState throws IllegalStateException.
     */
    public List<Rollback> resolve(Rollback rb){
        final List<Rollback> all = discover();
        final List<Rollback> result = new ArrayList<>();
        boolean found = false;
        for (Rollback rollback : all){
            result.add(rollback);
            if(rollback.equals(rb)) {
                found = true;
                break;
            }
        }
        Preconditions.checkState(found);
        return result;
    }

    public List<Rollback> discover(){
        File backupDir = new File(context.getRoot(), ".patcher/backups");
        if(!backupDir.exists()){
            return Collections.emptyList();
        }
        final List<Rollback> rollbacks = new ArrayList<>();
        for (File backupFile : backupDir.listFiles(BACKUP)){
            Rollback rollback = read(backupFile);
            if(rollback != null){
                rollbacks.add(rollback);
            }
        }
        // Without a known running version the chain has no start, so nothing is returned even when
        // backup files exist.
        final Optional<String> version = versionResolver.get();
        if(!version.isPresent()){
            return Collections.emptyList();
        }
        final List<Rollback> filtered = new ArrayList<>();
        String from = version.get();
        Rollback found;
        // E.g. running 2.0 with backups 2.0→1.9 and 1.9→1.8 yields [2.0→1.9, 1.9→1.8]; the loop
        // stops once no remaining backup starts at the last to-version.
        while ((found = newestRollback(from, rollbacks)) != null){
            filtered.add(found);
            // Each backup is taken once, so backups whose versions form a cycle end the chain.
            rollbacks.remove(found);
            from = found.getTo();
        }

        return filtered;
    }

    /**
     * Keeps the backup with the latest applied date among those starting at fromVersion; because
     * after is strict, the first one met wins on equal dates, and null means none match.
     */
    private Rollback newestRollback(String fromVersion, Collection<Rollback> rollbacks){
        Rollback found = null;
        for (Rollback rollback : rollbacks){
            if(rollback.getFrom().equals(fromVersion) && (found == null || rollback.getApplied().after(found.getApplied()))){
                found = rollback;
            }
        }
        return found;
    }

    /**
     * The applied date is the file's modification time, not a value from the archive; any failure
     * while opening or reading is logged and yields null, which discover skips.
     */
    private Rollback read(File file){
        Rollback rollback = null;
        try(Archive archive = new Archive(file)) {
            archive.open();
            Meta meta = archive.getMeta();
            rollback = Rollback.builder()
                    .from(meta.getFromVersion())
                    .to(meta.getToVersion())
                    .fileName(file.getName())
                    .applied(new Date(file.lastModified()))
                    .build();

        } catch (Exception e) {
            log.error("Failed to read rollbacks from {}", file, e);

        }
        return rollback;
    }


}
