// Stand-in for the update server's patch: <project>/<channel>/<from>_<to>.zip on the server.
package com.valdador.autoupdate.server.client.api;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Patch {

    private UUID id;
    private String project;
    private String channel;
    private String fromVersion;
    private String toVersion;

    public String path() {
        return project + "/" + channel + "/" + fromVersion + "_" + toVersion + ".zip";
    }
}
