package garteto;

import java.io.Serializable;

/** A question and answer of the support pages. */
public class Faq implements Serializable {
    public long faqid = 0;
    public long sectionid = 0;
    public String question = "";
    public String answer = "";
    /** Set by the support list for the last row of a section. */
    public boolean isLastInArrayList = false;
}
