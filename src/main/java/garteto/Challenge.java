package garteto;

import java.io.Serializable;

/**
 * A loyalty challenge (add a payment method, rate the app, refer a friend...) that earns points
 * once done.
 */
public class Challenge implements Serializable, Cloneable {

    public long challengeid = 0;
    /** ADDPAYMENTMETHOD, RATEAPP, ADDPROFILEPIC, REFERFRIEND, CONTESTENTRY... */
    public String challengekey = "";
    /** Ordinal of ChallengeAdapter.ChallengeType. */
    public int type = 0;
    public String title = "";
    public String description = "";
    public int points = 0;
    public int occurrences = 0;
    public int target_occurrences = 1;
    public int is_completed = 0;
    public int is_disabled = 0;
    /** "yyyy-MM-dd HH:mm:ss", "" while not completed. */
    public String completed_datetime = "";

    @Override
    public Challenge clone() {
        try {
            return (Challenge) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
