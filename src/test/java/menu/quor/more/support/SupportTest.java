/*
 * Loads the support home list from the server, opens one FAQ from it and checks the FAQ pager. The
 * adapter holds five rows for the mediator's three FAQs, with the Ordering section as row 0.
 * Tapping row 2 passes that FAQ's id to the pager screen. That screen opens on the FAQ's page,
 * keeps one dot per FAQ and takes its title from the section name.
 */
package menu.quor.more.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import garteto.AppMediator;
import garteto.FaqSection;
import garteto.LocationRepository;
import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theServersFaqsAreListedAndOneOpensInThePager() {
        ServerRule.signIn();
        ActivityController<SupportHomeActivity> controller = Robolectric.buildActivity(SupportHomeActivity.class).setup();
        final SupportHomeActivity home = controller.get();
        // The adapter can still be null before the first load, so the wait checks for null first.
        ServerRule.await(() -> home.adapter != null && home.adapter.getCount() == 5);
        // A pause and resume reloads the FAQs. After settling, the mediator must still hold three,
        // not an added second copy.
        controller.pause().resume();
        ServerRule.settle();
        assertEquals(3, AppMediator.getInstance().getFaqs().size());
        assertEquals("Ordering", ((FaqSection) home.adapter.getItem(0)).section_name);

        shadowOf(home.listView).performItemClick(2);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Row 2 of the list carries FAQ id 2.
        assertEquals(2L, next.getLongExtra("faqid", 0));

        SupportFAQActivity faqs = Robolectric.buildActivity(SupportFAQActivity.class, next).setup().get();
        // FAQ 2 opens on page 1 of three.
        assertEquals(1, faqs.pager.getCurrentItem());
        assertEquals(3, faqs.dotCount);
        assertEquals("ORDERING", faqs.toolbarTitle.getText().toString());
        // instantiateItem hands back the fragment for page 1 so its fields can be read.
        FaqFragment shown = (FaqFragment) faqs.adapter.instantiateItem(faqs.pager, 1);
        assertEquals("Can I schedule?", shown.questionTextView.getText().toString());
        assertEquals(2L, shown.faq.faqid);

        // a FAQ whose section is missing opens untitled; swiping on from the first page enables Previous
        LocationRepository.getFaqById(1).sectionid = 99;
        // The same intent is reused with only the faqid changed.
        next.putExtra("faqid", 1L);
        SupportFAQActivity first = Robolectric.buildActivity(SupportFAQActivity.class, next).setup().get();
        assertEquals("", first.toolbarTitle.getText().toString());
        // On page 0 Previous is disabled, and moving to page 1 turns it on.
        assertFalse(first.prevButton.isEnabled());
        first.pager.setCurrentItem(1);
        assertTrue(first.prevButton.isEnabled());
    }
}
