/*
 * Builds a Config from a properties stream decoded as UTF-8, mapping the update.project,
 * update.channel, update.client.env and update.client.apiToken keys onto it. The server URL is
 * never read here, so the builder default applies. A missing key reaches the builder or factory as
 * null.
 */
package com.valdador.autoupdate.plusworkflow.config;

import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.InputStream;
import java.util.Properties;

import lombok.SneakyThrows;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class PropertiesConfigLoader {

    @SneakyThrows
    public Config load(InputStream inputStream) {
        // Giving an encoding makes the properties load through a UTF-8 reader instead of the
        // ISO-8859-1 byte-stream default of java.util.Properties.
        EncodedResource resource = new EncodedResource(new InputStreamResource(inputStream), "UTF-8");
        Properties properties = PropertiesLoaderUtils.loadProperties(resource);
        return Config
                .builder()
                .systemProject(properties.getProperty("update.project"))
                .systemChannel(properties.getProperty("update.channel"))
                .environment(Environment.builder().env(properties.getProperty("update.client.env")).build())
                .apiToken(ApiToken.of(properties.getProperty("update.client.apiToken")))
                .build();
    }
}
