/*
 * Holds one rewards-store item as the server sends it in "rewards" and "reward_history".
 */
package garteto;

import java.io.Serializable;

/** A reward of the rewards store, bought with points. */
public class Reward implements Serializable {
    public long rewardid = 0;
    public String title = "";
    public String description = "";
    public int points_required = 0;
}
