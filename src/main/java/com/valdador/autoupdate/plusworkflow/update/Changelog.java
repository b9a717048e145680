package com.valdador.autoupdate.plusworkflow.update;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The paths under the system root that pending patches add, delete and update.
 */
@Value
@Builder
public class Changelog {

    @Builder.Default
    List<String> added = Collections.emptyList();
    @Builder.Default
    List<String> deleted = Collections.emptyList();
    @Builder.Default
    List<String> updated = Collections.emptyList();

    public static Changelog none() {
        return Changelog.builder().build();
    }

    /**
     * Both changelogs together, each path listed once, in the order the patches give them.
     */
    public Changelog merge(Changelog other) {
        return Changelog.builder()
                .added(union(added, other.added))
                .deleted(union(deleted, other.deleted))
                .updated(union(updated, other.updated))
                .build();
    }

    private static List<String> union(List<String> first, List<String> second) {
        Set<String> paths = new LinkedHashSet<>(first);
        paths.addAll(second);
        return List.copyOf(paths);
    }
}
