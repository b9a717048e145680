/*
 * Immutable, JSON-ready status record for one update target: its versions, state and summary, last
 * check time, available patches and free-form properties. Null fields are left out of the JSON,
 * and the with methods return changed copies.
 */
package com.valdador.autoupdate.plusworkflow.update;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.autoupdate.server.client.api.Patch;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.With;

@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@With
@Value
@Builder
public class Updates {

    String name;
    String displayName;
    String channel;
    String currentVersion;
    UpdateState state;
    String stateSummary;
    String newestVersion;
    Date lastCheck;
    List<Patch> updates;
    Map<String, Object> properties;
}
