/*
 * Describes one loyalty challenge and its point reward. A static lookup walks AppMediator's
 * challenge list to find how many points an open challenge of a given kind still pays, and the
 * invite-friend and rate-app helpers are one-line wrappers over that lookup.
 */
package garteto;

import java.io.Serializable;

/**
 * A loyalty challenge (add a payment method, rate the app, refer a friend...) that earns points
 * once done.
 */
public class Challenge implements Serializable, Cloneable {

    /** ADDPAYMENTMETHOD, RATEAPP, ADDPROFILEPIC, REFERFRIEND, CONTESTENTRY... */
    public String challengekey = "";
    /** Ordinal of ChallengeAdapter.ChallengeType. */
    public int type = 0;
    public String title = "";
    public String description = "";
    public int points = 0;
    public int target_occurrences = 1;
    public int is_completed = 0;
    public int is_disabled = 0;
    /** "yyyy-MM-dd HH:mm:ss", "" while not completed. */
    public String completed_datetime = "";

    @Override
    public Challenge clone() {
        try {
            // super.clone makes a shallow field copy. Every field is a primitive or an immutable
            // String, so the copy shares nothing changeable with the original.
            return (Challenge) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /** Points of the user's open challenge whose key contains keyPart, 0 without one. */
    static long getOpenChallengePoints(String keyPart) {
        for (Challenge challenge : AppMediator.getInstance().getChallenges()) {
            // Matching uses contains, not equals, so any key that merely includes keyPart counts.
            // The first match in list order wins, and a completed or disabled challenge is
            // skipped, so the result drops to 0 once the user has done it.
            if (challenge.challengekey != null && challenge.challengekey.contains(keyPart)
                    && challenge.is_completed == 0 && challenge.is_disabled == 0) {
                return challenge.points;
            }
        }
        return 0;
    }

    public static long getInviteFriendChallengePoints() {
        return getOpenChallengePoints("REFERFRIEND");
    }

    public static long getRateAppChallengePoints() {
        return getOpenChallengePoints("RATEAPP");
    }
}
