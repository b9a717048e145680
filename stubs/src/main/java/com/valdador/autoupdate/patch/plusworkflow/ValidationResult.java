// Stand-in for the patch library's validation result: the reasons a patch does not fit the root.
package com.valdador.autoupdate.patch.plusworkflow;

import java.util.List;

import lombok.Value;

@Value
public class ValidationResult {

    List<String> errors;

    public boolean valid() {
        return errors.isEmpty();
    }

    public String toFormattedString() {
        return valid() ? "Valid" : "Invalid:\n  " + String.join("\n  ", errors);
    }
}
