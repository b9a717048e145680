// Stand-in for the update server and its client: the server is a folder, given as a file: URI,
// laid out <project>/<channel>/<from>_<to>.zip. The folder asks for no token or environment.
package com.valdador.autoupdate.server.client;

import com.valdador.autoupdate.server.client.api.Patches;
import com.valdador.autoupdate.server.client.api.Projects;
import com.valdador.autoupdate.server.client.api.Updates;

import java.io.File;
import java.net.URI;

public class UpdateServerClient {

    private final File serverFolder;

    public UpdateServerClient(URI serverUrl, ApiToken apiToken, Environment environment) {
        this.serverFolder = new File(serverUrl);
    }

    public Projects getProjects() {
        return Projects.of(serverFolder);
    }

    public Updates updates() {
        return new Updates(serverFolder);
    }

    public Patches patches() {
        return new Patches(serverFolder);
    }
}
