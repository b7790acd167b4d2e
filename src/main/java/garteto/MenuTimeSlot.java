package garteto;

import java.io.Serializable;

/** A pick-up time a location offers on the chosen day. */
public class MenuTimeSlot implements Serializable {
    /** "HH:mm:ss" local. */
    public String time_local = "";
    /** 0: full. */
    public int is_available = 1;
}
