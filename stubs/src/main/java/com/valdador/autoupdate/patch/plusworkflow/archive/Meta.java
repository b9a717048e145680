// Stand-in for the patch library's archive meta.json: the versions a patch goes from and to.
package com.valdador.autoupdate.patch.plusworkflow.archive;

import lombok.Data;

@Data
public class Meta {

    private String fromVersion;
    private String toVersion;
}
