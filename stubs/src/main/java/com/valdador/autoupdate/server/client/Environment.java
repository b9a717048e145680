// Stand-in for the update server client's environment value.
package com.valdador.autoupdate.server.client;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Environment {

    private String env;
}
