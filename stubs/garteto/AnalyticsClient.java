package garteto;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the analytics SDK's client that AnalyticsBridge forwards to (the SDK and its service
 * can't be had here). It keeps in memory what it is given: the current screen from "screen_view"
 * events and the conditional user properties (bundles with "origin", "name" and "value"). Events
 * are sent nowhere and ad-unit exposure is not measured.
 */
public class AnalyticsClient {
    public static final int MAX_USER_PROPERTIES = 25;

    public final String gmpAppId;
    public final String appInstanceId = UUID.randomUUID().toString();
    public final List<Bundle> conditionalProperties = new ArrayList<>();
    public String currentScreenName;
    public String currentScreenClass;
    public long lastEventId;

    public AnalyticsClient(String gmpAppId) {
        this.gmpAppId = gmpAppId;
    }

    public void beginAdUnitExposure(String adUnitId) {
    }

    public void endAdUnitExposure(String adUnitId) {
    }

    public void logEvent(String origin, String name, Bundle params) {
        if ("screen_view".equals(name) && params != null) {
            currentScreenName = params.getString("screen_name");
            currentScreenClass = params.getString("screen_class");
        }
    }

    public String getGmpAppId() {
        return gmpAppId;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    public String getCurrentScreenClass() {
        return currentScreenClass;
    }

    /** Names and values of the properties set; internal ones (names starting with "_") only when asked. */
    @SuppressWarnings("deprecation")
    public Map<String, Object> getUserProperties(String origin, String namePrefix, boolean includeInternal) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Bundle property : getConditionalUserProperties(origin, namePrefix)) {
            String name = property.getString("name", "");
            if (includeInternal || !name.startsWith("_")) {
                properties.put(name, property.get("value"));
            }
        }
        return properties;
    }

    public int getMaxUserProperties(String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** Keeps a copy of the property, in place of one of the same name. */
    public void setConditionalUserProperty(Bundle property) {
        clearConditionalUserProperty(property.getString("name"), null, null);
        conditionalProperties.add(new Bundle(property));
    }

    /** The properties set, of the given origin and name prefix (null matches any). */
    public List<Bundle> getConditionalUserProperties(String origin, String namePrefix) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            String name = property.getString("name", "");
            if ((origin == null || origin.equals(property.getString("origin")))
                    && (namePrefix == null || name.startsWith(namePrefix))) {
                found.add(new Bundle(property));
            }
        }
        return found;
    }

    public void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams) {
        for (int i = conditionalProperties.size() - 1; i >= 0; i--) {
            if (conditionalProperties.get(i).getString("name", "").equals(name)) {
                conditionalProperties.remove(i);
            }
        }
        if (clearEventName != null) {
            logEvent(null, clearEventName, clearEventParams);
        }
    }

    public String getAppInstanceId() {
        return appInstanceId;
    }

    public synchronized long generateEventId() {
        return ++lastEventId;
    }
}
