/*
 * Round-trips an authentication status through its JSON dictionary form. It checks that each field
 * it set comes back, while the password does not appear in the saved JSON text.
 */
package com.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MINAuthenticationStatusTest {

    @Test
    public void aSavedStatusReadsBackTheSameUserPasswordStatusAndTimes() throws Exception {
        MINAuthenticationDefinition definition = new MINAuthenticationDefinition();
        definition.authenticationDefinitionGUID = "ad-members";
        definition.defaultUsername = "jane";
        definition.defaultPassword = "s3cret";
        // The status takes its username and password from the definition's defaults, as the
        // read-back values show.
        MINAuthenticationStatus status = new MINAuthenticationStatus(definition);
        status.loginStatus = MINAuthenticationStatus.LoginStatus.LOGGED_IN;
        Calendar lastLogin = Calendar.getInstance();
        // The next login sits 30 days ahead in another time zone; the checks compare epoch
        // milliseconds, so only the instant must survive.
        Calendar nextLogin = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        nextLogin.add(Calendar.DAY_OF_MONTH, 30);
        status.setLastLoginAttemptCalendar(lastLogin);
        status.setNextRequiredLoginCalendar(nextLogin);
        status.setLastStatusCheckCalendar(lastLogin);
        status.setNextRequiredStatusCheckCalendar(nextLogin);

        String saved = status.toDictionary().toString();
        MINAuthenticationStatus read = new MINAuthenticationStatus(new JSONObject(saved));

        // The text holds no password, yet read.password matches, so reading the JSON restores it
        // from somewhere other than this dictionary text.
        assertFalse(saved.contains("s3cret"));
        assertEquals("ad-members", read.authenticationDefinitionGUID);
        assertEquals("jane", read.username);
        assertEquals("s3cret", read.password);
        assertEquals(MINAuthenticationStatus.LoginStatus.LOGGED_IN, read.loginStatus);
        assertEquals(lastLogin.getTimeInMillis(), read.getLastLoginAttemptCalendar().getTimeInMillis());
        assertEquals(nextLogin.getTimeInMillis(), read.getNextRequiredLoginCalendar().getTimeInMillis());
        assertEquals(lastLogin.getTimeInMillis(), read.getLastStatusCheckCalendar().getTimeInMillis());
        assertEquals(nextLogin.getTimeInMillis(), read.getNextRequiredStatusCheckCalendar().getTimeInMillis());
    }
}
