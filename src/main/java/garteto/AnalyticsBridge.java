/*
 * Adapts an AnalyticsClient to the AnalyticsApi interface. Every method passes its arguments
 * unchanged to the client given at construction and returns the client's result as is. The bridge
 * keeps no state except that reference, so ordering, threading and argument checks are left to the
 * client.
 */
package garteto;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public final class AnalyticsBridge implements AnalyticsApi {
    /**
     * Set once by the constructor and read on every call, so a null client makes every method
     * throw NullPointerException.
     */
    public final AnalyticsClient delegate;

    public AnalyticsBridge(final AnalyticsClient delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public final void endAdUnitExposure(final String adUnitId) {
        delegate.endAdUnitExposure(adUnitId);
    }
    
    @Override
    public final void logEvent(final String origin, final String name, final Bundle params) {
        delegate.logEvent(origin, name, params);
    }
    
    @Override
    public final String getGmpAppId() {
        return this.delegate.getGmpAppId();
    }
    
    @Override
    public final String getCurrentScreenClass() {
        return this.delegate.getCurrentScreenClass();
    }
    
    @Override
    public final Map<String, Object> getUserProperties(final String origin, final String namePrefix, final boolean includeInternal) {
        return this.delegate.getUserProperties(origin, namePrefix, includeInternal);
    }
    
    @Override
    public final int getMaxUserProperties(final String origin) {
        return this.delegate.getMaxUserProperties(origin);
    }
    
    @Override
    public final void setConditionalUserProperty(final Bundle bundle) {
        this.delegate.setConditionalUserProperty(bundle);
    }
    
    @Override
    public final List<Bundle> getConditionalUserProperties(final String origin, final String namePrefix) {
        return this.delegate.getConditionalUserProperties(origin, namePrefix);
    }
    
    @Override
    public final void clearConditionalUserProperty(final String name, final String clearEventName, final Bundle clearEventParams) {
        this.delegate.clearConditionalUserProperty(name, clearEventName, clearEventParams);
    }
    
    @Override
    public final void beginAdUnitExposure(final String adUnitId) {
        // Begin and end exposure calls are forwarded separately; the bridge does not check that
        // each begin is later matched by an end for the same id.
        this.delegate.beginAdUnitExposure(adUnitId);
    }
    
    @Override
    public final String getAppInstanceId() {
        return this.delegate.getAppInstanceId();
    }
    
    @Override
    public final String getCurrentScreenName() {
        return this.delegate.getCurrentScreenName();
    }
    
    @Override
    public final long generateEventId() {
        return this.delegate.generateEventId();
    }
}
