/*
 * Groups FAQs under a named section; position gives the section's place on the page.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** A section of the support pages with its questions. */
public class FaqSection implements Serializable {
    public long sectionid = 0;
    public String section_name = "";
    public ArrayList<Faq> faqs = new ArrayList<>();
    /** Order of the section on the support page. */
    public int position = 0;

    public int getPosition() {
        return position;
    }
}
