/*
 * Button data of name, key beep and value; the no-argument constructor leaves all three null.
 */
package eu.elnerex.mapi.core.api.request.type;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public class Button {
    private String name;
    private KeyBeep keyBeep;
    private String value;
}
