/*
 * Holds configuration data: the available languages as locales, configuration entries keyed by
 * number, and terminal configuration as string pairs. The no-arg constructor leaves all three
 * null.
 */
package eu.elnerex.mapi.core.api.response.result;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ConfigData {

    private List<Locale> availableLanguages;
    private Map<Integer, String> configurations;
    private Map<String, String> terminalConfigurationData;
}
