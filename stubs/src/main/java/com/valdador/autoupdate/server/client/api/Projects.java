// Stand-in for the update server's project list: the folders of the server folder.
package com.valdador.autoupdate.server.client.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Value;

@Value
public class Projects {

    List<Project> projects;

    public static Projects of(File serverFolder) {
        List<Project> projects = new ArrayList<>();
        for (File project : folders(serverFolder)) {
            List<String> channels = new ArrayList<>();
            for (File channel : folders(project)) {
                channels.add(channel.getName());
            }
            projects.add(new Project(project.getName(), channels));
        }
        return new Projects(projects);
    }

    private static List<File> folders(File folder) {
        File[] folders = folder.listFiles(File::isDirectory);
        return folders == null ? List.of() : Arrays.asList(folders);
    }
}
