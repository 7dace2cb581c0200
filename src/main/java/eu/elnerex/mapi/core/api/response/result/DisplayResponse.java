package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.requests.ResultState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Result of a display interaction, including the name of the pressed button.
 * @see eu.elnerex.mapi.core.requests.ResultState
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
@NoArgsConstructor
@ToString
public class DisplayResponse {

    /**
     * There are no setters, so values are fixed once set by the constructor or builder.
     */
    private String name;
    private ResultState result;
    private String nameOfPressedButton;
}
