/*
 * Declares the analytics operations as an interface, so callers depend on it rather than on one
 * implementation. Calls take an origin string and Bundle parameters, and user properties come back
 * as a name-to-value map filtered by origin and name prefix.
 */
package garteto;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * The analytics calls the app makes: events, screens, user properties and ad-unit exposure.
 */
public interface AnalyticsApi {
    void beginAdUnitExposure(String adUnitId);

    void endAdUnitExposure(String adUnitId);

    void logEvent(String origin, String name, Bundle params);

    String getGmpAppId();

    String getCurrentScreenName();

    String getCurrentScreenClass();

    Map<String, Object> getUserProperties(String origin, String namePrefix, boolean includeInternal);

    int getMaxUserProperties(String origin);

    void setConditionalUserProperty(Bundle property);

    List<Bundle> getConditionalUserProperties(String origin, String namePrefix);

    void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams);

    String getAppInstanceId();

    long generateEventId();
}
