// Stand-in for the update server client's API token value.
package com.valdador.autoupdate.server.client;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class ApiToken {

    private String token;
}
