/*
 * Holds the saved login state for one authentication definition and converts it to and from a
 * JSONObject. An instance starts either from a definition's default credentials with status
 * UNKNOWN, or from a JSON object read by fromDictionary; toDictionary writes it back in the same
 * shape. The password is held in memory as plain text and appears in JSON only after Encryption
 * has encrypted it, under kPasswordEncrypted. Each of the four timestamps is kept both as a
 * string, which is what gets serialized, and as a Calendar, and the setters keep the two in step.
 */
package com.Authentication;

import com.eltatia.common.Encryption;
import com.eltatia.common.StringUtils;
import com.utils.MINCalendarUtils;
import com.utils.MINEnumStringConversion;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MINAuthenticationStatus {

    /**
     * Keys used by both fromDictionary and toDictionary, so a stored object's field names must
     * match these exactly.
     */
    public static final String kAuthenticationDefinitionGUID = "AuthenticationDefinitionGUID";
    public static final String kUsername = "Username";
    public static final String kPasswordEncrypted = "PasswordEncrypted";
    public static final String kLoginStatus = "LoginStatus";
    public static final String kRequestCode = "RequestCode";
    public static final String kRequestResponse = "RequestResponse";
    public static final String kLastLoginAttemptTimeStamp = "LastLoginAttemptTimeStamp";
    public static final String kNextRequiredLoginTimeStamp = "NextRequiredLoginTimeStamp";
    public static final String kLastStatusCheckTimeStamp = "LastStatusCheckTimeStamp";
    public static final String kNextRequiredStatusCheckTimeStamp = "NextRequiredStatusCheckTimeStamp";

    /**
     * toJson writes the lower-cased constant name, so LOGGED_IN is stored as logged_in.
     */
    public enum LoginStatus {
        UNKNOWN,
        LOGIN_FAILED,
        LOGGED_IN,
        LOGGED_OUT;

        /**
         * Uses the same MINEnumStringConversion call that fromDictionary uses for the stored
         * status string.
         */
        public static LoginStatus fromValue(String value) {
            return MINEnumStringConversion.getEnumFromString(LoginStatus.class, value);
        }

        public String toJson() {
            return name().toLowerCase();
        }
    }
    public String authenticationDefinitionGUID;
    public String username;
    public String password;
    public LoginStatus loginStatus;
    /**
     * Read with optInt, so it is 0 when the key is absent.
     */
    public int requestCode;
    public String requestResponse;
    /**
     * Each timestamp string is the serialized form; its Calendar twin is parsed from it on load,
     * or is the value it was formatted from in a setter.
     */
    private String lastLoginAttemptTimeStamp;
    private Calendar lastLoginAttemptCalendar;
    private String nextRequiredLoginTimeStamp;
    private Calendar nextRequiredLoginCalendar;
    private String lastStatusCheckTimeStamp;
    private Calendar lastStatusCheckCalendar;
    private String nextRequiredStatusCheckTimeStamp;
    private Calendar nextRequiredStatusCheckCalendar;

    /**
     * Timestamps and their Calendars stay null here, so toDictionary leaves them out until a
     * setter runs.
     */
    public MINAuthenticationStatus(MINAuthenticationDefinition authenticationDefinition) {
        authenticationDefinitionGUID = authenticationDefinition.authenticationDefinitionGUID;
        username = authenticationDefinition.defaultUsername;
        password = authenticationDefinition.defaultPassword;
        loginStatus = LoginStatus.UNKNOWN;
    }

    public MINAuthenticationStatus(JSONObject json) {
        fromDictionary(json);
    }

    /**
     * optString yields an empty string for a missing key, so the GUID, username and response
     * become empty rather than null. Fields whose guard fails are not touched, so on a reused
     * instance a blank password or timestamp keeps the earlier password or Calendar, while the
     * timestamp string itself is still overwritten.
     */
    public void fromDictionary(JSONObject json) {

        authenticationDefinitionGUID = json.optString(kAuthenticationDefinitionGUID);
        username = json.optString(kUsername);
        String encryptedPassword = json.optString(kPasswordEncrypted);
        // Decryption runs only for a non-blank value; otherwise password keeps what it held, which
        // is null for an instance built from JSON.
        if (!StringUtils.isNullOrBlank(encryptedPassword)) {
            Encryption encryption = new Encryption();
            password = encryption.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedPassword);
        }
        String loginStatusString = json.optString(kLoginStatus);
        // A missing or blank status falls back to UNKNOWN instead of being converted.
        if (StringUtils.isNullOrBlank(loginStatusString)) {
            loginStatus = LoginStatus.UNKNOWN;
        } else {
            loginStatus = MINEnumStringConversion.getEnumFromString(LoginStatus.class, loginStatusString);
        }
        requestCode = json.optInt(kRequestCode);
        requestResponse = json.optString(kRequestResponse);
        lastLoginAttemptTimeStamp = json.optString(kLastLoginAttemptTimeStamp);
        // The Calendar is parsed only from a non-blank string, so the converter is never handed an
        // empty value.
        if (!StringUtils.isNullOrBlank(lastLoginAttemptTimeStamp)) {
            lastLoginAttemptCalendar = MINCalendarUtils.convertStringToCalendar(lastLoginAttemptTimeStamp);
        }
        nextRequiredLoginTimeStamp = json.optString(kNextRequiredLoginTimeStamp);
        if (!StringUtils.isNullOrBlank(nextRequiredLoginTimeStamp)) {
            nextRequiredLoginCalendar = MINCalendarUtils.convertStringToCalendar(nextRequiredLoginTimeStamp);
        }

        lastStatusCheckTimeStamp = json.optString(kLastStatusCheckTimeStamp);
        if (!StringUtils.isNullOrBlank(lastStatusCheckTimeStamp)) {
            lastStatusCheckCalendar = MINCalendarUtils.convertStringToCalendar(lastStatusCheckTimeStamp);
        }
        nextRequiredStatusCheckTimeStamp = json.optString(kNextRequiredStatusCheckTimeStamp);
        if (!StringUtils.isNullOrBlank(nextRequiredStatusCheckTimeStamp)) {
            nextRequiredStatusCheckCalendar = MINCalendarUtils.convertStringToCalendar(nextRequiredStatusCheckTimeStamp);
        }
    }

    /**
     * Produces the object that fromDictionary reads. The password is encrypted on the way out, and
     * a blank password or timestamp is left out, so a round trip leaves those unset. Returns null
     * if any put throws JSONException.
     */
    public JSONObject toDictionary() {
        JSONObject json = new JSONObject();
        try {
            json.put(kAuthenticationDefinitionGUID, authenticationDefinitionGUID);
            json.put(kUsername, username);
            if (!StringUtils.isNullOrBlank(password)) {
                Encryption encryption = new Encryption();
                String encryptedPassword = encryption.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password);
                json.put(kPasswordEncrypted, encryptedPassword);
            }
            // Written through toJson, so loginStatus must be set before serializing.
            json.put(kLoginStatus, loginStatus.toJson());
            json.put(kRequestCode, requestCode);
            json.put(kRequestResponse, requestResponse);
            if (!StringUtils.isNullOrBlank(lastLoginAttemptTimeStamp)) {
                json.put(kLastLoginAttemptTimeStamp, lastLoginAttemptTimeStamp);
            }

            if (!StringUtils.isNullOrBlank(nextRequiredLoginTimeStamp)) {
                json.put(kNextRequiredLoginTimeStamp, nextRequiredLoginTimeStamp);
            }

            if (!StringUtils.isNullOrBlank(lastStatusCheckTimeStamp)) {
                json.put(kLastStatusCheckTimeStamp, lastStatusCheckTimeStamp);
            }

            if (!StringUtils.isNullOrBlank(nextRequiredStatusCheckTimeStamp)) {
                json.put(kNextRequiredStatusCheckTimeStamp, nextRequiredStatusCheckTimeStamp);
            }
        } catch (JSONException e) {
            json = null;
            e.printStackTrace();
        }
        return json;
    }

    public Calendar getLastLoginAttemptCalendar() {
        return lastLoginAttemptCalendar;
    }

    /**
     * A null argument is ignored, leaving both the Calendar and its string unchanged; otherwise
     * the string is re-derived so that toDictionary persists the new time.
     */
    public void setLastLoginAttemptCalendar(Calendar cal) {

        if (cal != null) {
            lastLoginAttemptCalendar = cal;
            lastLoginAttemptTimeStamp = MINCalendarUtils.convertCalendarToString(lastLoginAttemptCalendar);
        }
    }

    public Calendar getNextRequiredLoginCalendar() {
        return nextRequiredLoginCalendar;
    }

    /**
     * Same rule as the other setters: null is ignored, and the string twin is regenerated from the
     * Calendar.
     */
    public void setNextRequiredLoginCalendar(Calendar cal) {

        if (cal != null) {
            nextRequiredLoginCalendar = cal;
            nextRequiredLoginTimeStamp = MINCalendarUtils.convertCalendarToString(nextRequiredLoginCalendar);
        }
    }

    public Calendar getLastStatusCheckCalendar() {
        return lastStatusCheckCalendar;
    }

    /**
     * Same rule as the other setters: null is ignored, and the string twin is regenerated from the
     * Calendar.
     */
    public void setLastStatusCheckCalendar(Calendar cal) {

        if (cal != null) {
            lastStatusCheckCalendar = cal;
            lastStatusCheckTimeStamp = MINCalendarUtils.convertCalendarToString(lastStatusCheckCalendar);
        }
    }

    public Calendar getNextRequiredStatusCheckCalendar() {
        return nextRequiredStatusCheckCalendar;
    }

    /**
     * Same rule as the other setters: null is ignored, and the string twin is regenerated from the
     * Calendar.
     */
    public void setNextRequiredStatusCheckCalendar(Calendar cal) {

        if (cal != null) {
            nextRequiredStatusCheckCalendar = cal;
            nextRequiredStatusCheckTimeStamp = MINCalendarUtils.convertCalendarToString(nextRequiredStatusCheckCalendar);
        }
    }
}
