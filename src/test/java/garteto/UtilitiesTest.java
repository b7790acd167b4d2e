/*
 * Tests Utilities' money formatting and parsing, its conversion of server times into the campus
 * time zone, and its password validation. setUp restarts the mediator with an empty user and a
 * campus 420 minutes behind UTC, because the time formatters read that offset from the mediator.
 */
package garteto;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Before
    public void setUp() throws InterruptedException {
        AppMediator mediator = AppMediatorTest.restart();
        UserProfile user = new UserProfile();
        mediator.setUser(user);
        Campus campus = new Campus();
        // -420 minutes is 7 hours behind, so a server time of 17:05 reads as 10:05 AM below.
        campus.timezone_offset_minutes = -420;
        mediator.setCampus(campus);
    }

    @Test
    public void moneyIsShownAndReadInCents() {
        assertEquals("$19.99", Utilities.formatCents(1999));
        assertEquals("$0.05", Utilities.formatCents(5));
        assertEquals("$12.50", Utilities.formatCurrency(12.5));
        // "12.34" parses to 1234 cents; text that does not parse gives 0 rather than an exception.
        assertEquals(1234, Utilities.parseAmountCents("12.34"));
        assertEquals(0, Utilities.parseAmountCents("abc"));
    }

    @Test
    public void serverTimesAreShownInTheCampusZone() {
        assertEquals("10:05 AM", Utilities.formatCampusTime("2024-03-01 17:05:00"));
        assertEquals("Fri. Mar. 1st, 2024", Utilities.formatDayOfWeekLabel("2024-03-01 17:05:00", true));
        // 05:00 minus 7 hours crosses midnight, so the label names the previous day; false leaves
        // the year out.
        assertEquals("Thu. Feb. 29th", Utilities.formatDayOfWeekLabel("2024-03-01 05:00:00", false));
    }

    @Test
    public void passwordRulesStopAtTheFirstFailure() {
        // An empty string means the password passed. Otherwise the message of the first failing
        // rule is returned, in the order lowercase, uppercase, number, email, name.
        assertEquals("", Utilities.validatePassword("Secret12", "Ada", "Lovelace", "ada.l@example.com"));
        assertEquals("Password must contain a lowercase letter. Please add one.", Utilities.validatePassword("SECRET12", "Ada", "Lovelace", "x@y.z"));
        assertEquals("Password must contain an UPPERCASE letter. Please add one.", Utilities.validatePassword("secret12", "Ada", "Lovelace", "x@y.z"));
        assertEquals("Password must contain a number. Please add one.", Utilities.validatePassword("Secretly", "Ada", "Lovelace", "x@y.z"));
        // The password does not hold the whole email address, only the part before the @, and that
        // is enough to fail. The last name differs here, so the name rule is not what trips.
        assertEquals("Password cannot contain your email address.", Utilities.validatePassword("Xlovelace9", "Ada", "Smith", "lovelace@example.com"));
        assertEquals("Password cannot contain your name.", Utilities.validatePassword("Lovelace9x", "Ada", "Lovelace", "x@y.z"));
        // Containing the first name alone does not fail the name rule in this case.
        assertEquals("", Utilities.validatePassword("Ada12xyzQ", "Ada", "Lee", "x@y.z"));
    }
}
