// Stand-in for the update server's answer to a check: the chain of patches from a version on.
package com.valdador.autoupdate.server.client.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailableUpdates {

    private String newestVersion;
    private List<Patch> patches;

    public boolean hasUpdates() {
        return !patches.isEmpty();
    }
}
