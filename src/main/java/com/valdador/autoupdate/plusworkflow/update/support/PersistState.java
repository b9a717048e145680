/*
 * Keeps the update state machine's current state and UpdateContext in the plugin store under the
 * key "state" as Jackson JSON. The machine reads the state through call() and reports each new
 * state through doIt(). The context object is handed to the component through
 * getPersistedContext(). Only postponed states are written, and missing or unreadable data loads
 * as INITIAL with an empty context.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Func;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;

import lombok.SneakyThrows;

public class PersistState implements Func<UpdateState>, Action1<UpdateState> {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final Plugin plugin;
    /**
     * Mutable record holding both the state and the context; doIt replaces its state on every
     * transition.
     */
    private Serialized state;

    public PersistState(Plugin plugin) {
        this.plugin = plugin;
        this.state = load();
    }

    public UpdateContext getPersistedContext() {
        return state.context;
    }

    @Override
    public void doIt(UpdateState newState) {
        // The in-memory state changes on every transition, but persist() writes to the store only
        // for postponed states.
        state.state = newState;
        persist();
    }

    @Override
    public UpdateState call() {
        return state.state;
    }

    @SneakyThrows
    private void persist() {
        // Other states are not written, so the stored record is the one last saved in a postponed
        // state, with the context as it stood then.
        EnumSet<UpdateState> persistent = EnumSet.of(UpdateState.POSTPONED_BACKUP, UpdateState.POSTPONED_UPDATE);
        if (persistent.contains(state.state)) {
            byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(state);
            plugin.getPluginStore().store("state", new ByteArrayInputStream(bytes), true);
        }
    }

    @SneakyThrows
    private Serialized load() {
        // A missing entry yields a fresh Serialized with INITIAL and an empty context; for a read
        // or parse failure a fresh Serialized is passed to Safe.safe as the fallback.
        PluginStoreResource read = plugin.getPluginStore().read("state");
        if (read == null) {
            return new Serialized();
        }
        return Safe.safe(() -> {
            try (InputStream in = read.getInputStream()) {
                return OBJECT_MAPPER.readValue(in, Serialized.class);
            }
        }, new Serialized());
    }

    /**
     * Unknown JSON properties are ignored so stored records with extra fields still load; the
     * getters and setters give Jackson access to the package-private fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Serialized {
        UpdateContext context = new UpdateContext();
        UpdateState state = UpdateState.INITIAL;

        public UpdateContext getContext() {
            return context;
        }

        public UpdateState getState() {
            return state;
        }

        public void setContext(UpdateContext context) {
            this.context = context;
        }

        public void setState(UpdateState state) {
            this.state = state;
        }
    }

}
