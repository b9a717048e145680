/*
 * Holds the update client's settings (project, channel, server URI, API token and environment) and
 * turns them into JSON and back with one shared Jackson mapper. Saving writes the whole object
 * either straight to an output stream or as an in-memory stream handed to a consumer. Loading
 * reads JSON and puts back the default server address when the URL comes out null.
 */
package com.valdador.autoupdate.plusworkflow.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.autoupdate.plusworkflow.util.Consumer;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@Data
@Builder
@ToString
public class Config {

    public static final String DEFAULT_ADDR = "https://www.update-server.example";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String systemProject;

    private String systemChannel;

    /**
     * Objects made by the builder get the default address unless the caller sets another.
     */
    @Builder.Default
    private URI serverUrl = URI.create(DEFAULT_ADDR);

    private ApiToken apiToken;

    private Environment environment;

    @SneakyThrows
    public void save(OutputStream outputStream) {
        OBJECT_MAPPER.writeValue(outputStream, this);
    }

    @SneakyThrows
    public void save(Consumer<InputStream> consumer) {
        // The object is serialized fully into a byte array first, so the consumer gets a complete
        // stream, and a serialization error is raised before the consumer is called.
        consumer.accept(new ByteArrayInputStream(OBJECT_MAPPER.writeValueAsBytes(this)));
    }

    @SneakyThrows
    public static Config load(InputStream inputStream) {
        Config result = OBJECT_MAPPER.readValue(inputStream, Config.class);
        // A JSON null for the URL leaves the field null, so this puts back the default.
        if (result.getServerUrl() == null) {
            result.setServerUrl(URI.create(DEFAULT_ADDR));
        }
        return result;
    }
}
