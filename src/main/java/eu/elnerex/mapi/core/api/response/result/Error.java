/*
 * Pairs a MAPIError with a Result, both reachable through fluent accessors and setters.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Setter
@Getter
@Accessors(fluent = true)
public class Error {

    private MAPIError mapiError;
    private Result result;

    /**
     * This constructor leaves result null, so toString prints "result=null" until a result is set.
     */
    public Error(MAPIError mapiError) {
        this.mapiError = mapiError;
    }

    @Override
    public String toString() {
        return "Error(result=" + result() + ", mapiError=" + mapiError() + ")";
    }

}
