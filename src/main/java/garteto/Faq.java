/*
 * Holds a support question, and finds a FAQ's index in AppMediator's list.
 */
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

    /** The position of the FAQ among AppMediator's FAQs, -1 when it is not there. */
    public static int getFAQPositionInArray(long faqid) {
        java.util.List<Faq> faqs = AppMediator.getInstance().getFaqs();
        // Linear search; returns the first index whose id matches.
        for (int i = 0; i < faqs.size(); i++) {
            if (faqs.get(i).faqid == faqid) return i;
        }
        return -1;
    }
}
