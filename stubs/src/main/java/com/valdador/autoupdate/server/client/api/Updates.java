// Stand-in for the update server's update check over the server folder.
package com.valdador.autoupdate.server.client.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Updates {

    private final File serverFolder;

    public Updates(File serverFolder) {
        this.serverFolder = serverFolder;
    }

    /**
     * Follows the patches from version on; where several start at one version, the one whose
     * file name sorts last is taken. The newest version is the last target, or version itself.
     */
    public AvailableUpdates checkNewest(String project, String channel, String version) {
        String[] names = new File(serverFolder, project + "/" + channel).list((folder, name) -> name.matches("[^_]+_[^_]+\\.zip"));
        TreeMap<String, String> targets = new TreeMap<>();
        for (String name : names == null ? new String[0] : names) {
            String[] versions = name.substring(0, name.length() - ".zip".length()).split("_");
            targets.merge(versions[0], versions[1], (first, second) -> first.compareTo(second) > 0 ? first : second);
        }
        List<Patch> patches = new ArrayList<>();
        Set<String> seen = new HashSet<>(Set.of(version));
        String from = version;
        while (targets.containsKey(from) && seen.add(targets.get(from))) {
            String to = targets.get(from);
            String path = project + "/" + channel + "/" + from + "_" + to;
            patches.add(new Patch(UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)), project, channel, from, to));
            from = to;
        }
        return new AvailableUpdates(from, patches);
    }
}
