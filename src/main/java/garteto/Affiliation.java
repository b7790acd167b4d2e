/*
 * Serializable pair of an id and a display name for one campus affiliation.
 */
package garteto;

import java.io.Serializable;

/** A campus affiliation (student, faculty, staff...) chosen at registration. */
public class Affiliation implements Serializable {
    public long affiliationid = 0;
    public String name = "";
}
