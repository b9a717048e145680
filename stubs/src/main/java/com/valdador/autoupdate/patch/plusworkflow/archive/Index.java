// Stand-in for the patch library's archive index.json: the paths under the root a patch changes.
package com.valdador.autoupdate.patch.plusworkflow.archive;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Index {

    private List<String> added = new ArrayList<>();
    private List<String> deleted = new ArrayList<>();
    private List<String> updated = new ArrayList<>();
}
