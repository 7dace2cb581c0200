package app.log3;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;

import strings.MatchGroups;

/**
 * The result of a successful regular expression match: the matched text and its groups.
 */
public final class AppController {
    public final MatchResult result;

    public AppController(MatchResult result) {
        this.result = result;
    }

    /** The groups of the match; group 0 is the whole match, a group that did not take part is null. */
    public MatchGroups groups() {
        List<String> groups = new ArrayList<>();
        for (int i = 0; i <= result.groupCount(); i++) {
            groups.add(result.group(i));
        }
        return new MatchGroups(groups);
    }
}
