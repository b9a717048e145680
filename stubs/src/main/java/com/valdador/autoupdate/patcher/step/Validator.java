// Stand-in for the patcher's validation step: does a patch or backup archive fit the system root?
package com.valdador.autoupdate.patcher.step;

import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Validator {

    private final Context context;

    public Validator(Context context) {
        this.context = context;
    }

    public ValidationResult validate(Archive archive) throws IOException {
        List<String> errors = new ArrayList<>();
        Meta meta = archive.getMeta();
        String current = context.getCurrentVersion();
        if (!meta.getFromVersion().equals(current)) {
            errors.add("The archive goes from " + meta.getFromVersion() + " but the system is at " + current);
        }
        Index index = archive.getIndex();
        for (String path : index.getAdded()) {
            if (new File(context.getRoot(), path).exists()) {
                errors.add("Added path exists: " + path);
            }
        }
        List<String> changed = new ArrayList<>(index.getDeleted());
        changed.addAll(index.getUpdated());
        for (String path : changed) {
            if (!new File(context.getRoot(), path).exists()) {
                errors.add("Path is missing: " + path);
            }
        }
        return new ValidationResult(errors);
    }
}
