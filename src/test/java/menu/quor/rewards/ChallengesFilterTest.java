/*
 * Tests ChallengesFragment.filterAndSortChallenges on plain lists, with no Android setup. The
 * challenge helper builds a Challenge with key, type, target and completed flag, and keys renders
 * what the filter left in place as key plus target, space separated, so a whole result can be
 * compared as one string.
 */
package menu.quor.rewards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import garteto.Challenge;

/** The Active tab's rule: open challenges by type, one per type (per key for type 0), lowest target kept. */
public class ChallengesFilterTest {

    static Challenge challenge(String key, int type, int target, int completed) {
        Challenge c = new Challenge();
        c.challengekey = key;
        c.type = type;
        c.target_occurrences = target;
        c.is_completed = completed;
        return c;
    }

    static String keys(List<Challenge> items) {
        StringBuilder out = new StringBuilder();
        for (Challenge c : items) {
            out.append(c.challengekey).append(c.target_occurrences).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void aLowerTargetBehindTheFirstEntryReplacesIt() {
        List<Challenge> items = new ArrayList<>();
        items.add(challenge("REFERFRIEND", 1, 5, 0));
        items.add(challenge("REFERFRIEND", 1, 3, 0));
        items.add(challenge("REFERFRIEND", 1, 4, 0));
        ChallengesFragment.filterAndSortChallenges(items);
        assertEquals("REFERFRIEND3", keys(items));
    }

    @Test
    public void completedOnesGoAndTypeZeroKeepsOnePerKey() {
        List<Challenge> items = new ArrayList<>();
        items.add(challenge("CONTESTENTRY", 2, 1, 0));
        items.add(challenge("RATEAPP", 0, 2, 0));
        items.add(challenge("ADDPROFILEPIC", 0, 1, 1));
        items.add(challenge("RATEAPP", 0, 1, 0));
        items.add(challenge("ADDPAYMENTMETHOD", 0, 1, 0));
        ChallengesFragment.filterAndSortChallenges(items);
        assertEquals("RATEAPP1 ADDPAYMENTMETHOD1 CONTESTENTRY1", keys(items));
    }
}
