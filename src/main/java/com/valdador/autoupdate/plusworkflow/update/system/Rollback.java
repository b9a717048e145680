package com.valdador.autoupdate.plusworkflow.update.system;

import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup archive that takes the system from one version back to an earlier one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Rollback {

    private String from;
    private String to;
    private String fileName;
    private Date applied;

    public File resolve(Context context) {
        return new File(context.getRoot(), ".patcher/backups/" + fileName);
    }
}
