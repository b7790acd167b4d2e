/*
 * A serializable record of a study programme's id and name, which stay 0 and empty until assigned.
 */
package garteto;

import java.io.Serializable;

/** A programme of study chosen at registration. */
public class StudyProgram implements Serializable {
    public long programid = 0;
    public String name = "";
}
