/*
 * Holds one component's update state, serialized through Jackson: when updates were last checked,
 * what the server offered, free-form properties, and the chosen version, patches, apply time and
 * rollback, with Lombok generating accessors, equals and toString.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Optional;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;
import com.valdador.autoupdate.server.client.api.Patch;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UpdateContext {

    private Date lastCheck;
    private AvailableUpdates updates;
    private Map<String, Object> properties = new HashMap<>();

    private String version;
    private List<Patch> patchesToApply;
    private Date applyAfter;
    private Rollback rollback;

    /**
     * Both getters are derived from updates and hidden from JSON; with no updates fetched they
     * give absent or an empty list instead of failing.
     */
    @JsonIgnore
    public Optional<String> getNewestVersion(){
        return this.updates != null ? Optional.fromNullable(this.updates.getNewestVersion()) : Optional.absent();
    }

    @JsonIgnore
    public List<Patch> getPatches(){
        return this.updates != null ? this.updates.getPatches() : Collections.emptyList();
    }
}
