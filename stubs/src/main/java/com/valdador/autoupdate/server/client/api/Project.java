// Stand-in for the update server's project: a folder whose subfolders are its channels.
package com.valdador.autoupdate.server.client.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Project {

    private String name;
    private List<String> channels;
}
