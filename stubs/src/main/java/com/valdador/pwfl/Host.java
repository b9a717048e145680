// Stand-in for the host system: loads the plugin on a system root folder (.autoupdate, plugins/,
// store/) and drives its components with commands read from standard input, one a line.
package com.valdador.pwfl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.autoupdate.plusworkflow.AutoUpdateConfiguration;
import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.plusworkflow.config.PropertiesConfigLoader;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdater;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletContext;

public class Host {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        try (AnnotationConfigApplicationContext context = start(new File(args[0]))) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank()) {
                    try {
                        System.out.println(run(context, line.trim().split("\\s+")));
                    } catch (Exception e) {
                        System.out.println("error: " + e);
                    }
                }
            }
        }
    }

    /**
     * Hands the plugin the host's beans and starts it. The plugins' stores are the folders of
     * store/ named by their keys.
     */
    public static AnnotationConfigApplicationContext start(File root) throws IOException {
        SystemVersion.read(root);
        File stores = new File(root, "store");
        Plugin plugin = new Plugin(null, stores);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("plugin", plugin);
        context.getBeanFactory().registerSingleton("pluginStore", plugin.getPluginStore());
        context.getBeanFactory().registerSingleton("pluginFramework", new PluginFramework(new File(root, "plugins"), stores));
        context.getBeanFactory().registerSingleton("servletContext", new MockServletContext(root.toURI().toString()));
        context.register(AutoUpdateConfiguration.class);
        context.refresh();
        return context;
    }

    public static List<ComponentUpdate> components(ApplicationContext context) {
        List<ComponentUpdate> components = new ArrayList<>(context.getBeansOfType(ComponentUpdate.class).values());
        for (ComponentUpdater updater : context.getBeansOfType(ComponentUpdater.class).values()) {
            components.addAll(updater.getComponents());
        }
        return components;
    }

    public static String run(ApplicationContext context, String[] words) throws IOException {
        if (words[0].equals("configure")) {
            UpdateEngine engine = context.getBean(UpdateEngine.class);
            try (InputStream inputStream = Files.newInputStream(new File(words[1]).toPath())) {
                engine.setConfig(words[1].endsWith(".properties")
                        ? context.getBean(PropertiesConfigLoader.class).load(inputStream)
                        : Config.load(inputStream));
            }
            return OBJECT_MAPPER.writeValueAsString(engine.getConfig());
        }
        if (words[0].equals("list")) {
            return OBJECT_MAPPER.writeValueAsString(components(context).stream().map(ComponentUpdate::getUpdates).collect(Collectors.toList()));
        }
        ComponentUpdate component = components(context).stream().filter(found -> found.key().equals(words[1])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component " + words[1]));
        switch (words[0]) {
            case "check":
                component.check();
                break;
            case "download":
                component.download();
                break;
            case "apply":
                component.apply(words[2]);
                break;
            case "confirm":
                component.confirm(words.length > 2 ? Date.from(LocalDateTime.parse(words[2]).atZone(ZoneId.systemDefault()).toInstant()) : null);
                break;
            case "cancel":
                component.cancel();
                break;
            case "rollback":
                List<Rollback> rollbacks = OBJECT_MAPPER.convertValue(component.getUpdates().getProperties().get("rollbacks"),
                        new TypeReference<List<Rollback>>() { });
                component.rollback(rollbacks.stream().filter(rollback -> rollback.getFileName().equals(words[2])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No rollback " + words[2])));
                break;
            case "changelog":
                return OBJECT_MAPPER.writeValueAsString(component.getPendingChangelog());
            default:
                throw new IllegalArgumentException("Unknown command " + words[0]);
        }
        return OBJECT_MAPPER.writeValueAsString(component.getUpdates());
    }
}
