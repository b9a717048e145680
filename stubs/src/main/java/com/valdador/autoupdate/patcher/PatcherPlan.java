// Stand-in for the patcher's plan: what the patcher program does at the next start, as JSON in
// .patcher/patcher.plan under the system root.
package com.valdador.autoupdate.patcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PatcherPlan {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ClientContext client;
    private URI serverURI;
    private String version;
    private List<UUID> patches;
    private List<String> rollbacks;
    private Date applyAfter;

    @SneakyThrows
    public void save(Context context) {
        File file = planFile(context);
        file.getParentFile().mkdirs();
        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, this);
    }

    @SneakyThrows
    public static Optional<PatcherPlan> load(Context context) {
        File file = planFile(context);
        return file.isFile() ? Optional.of(OBJECT_MAPPER.readValue(file, PatcherPlan.class)) : Optional.absent();
    }

    private static File planFile(Context context) {
        return new File(context.getRoot(), ".patcher/patcher.plan");
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ClientContext {

        private Environment environment;
        private ApiToken token;
    }
}
