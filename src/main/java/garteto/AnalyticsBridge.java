package garteto;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Forwards every AnalyticsApi call unchanged to the delegate. No checks, caching or threading are
 * added here, so return values, nulls and exceptions are the delegate's own.
 */
public final class AnalyticsBridge implements AnalyticsApi {
    /**
     * Never checked for null. A null delegate fails on the first forwarded call.
     */
    public final AnalyticsClient delegate;

    public AnalyticsBridge(final AnalyticsClient delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public final void endAdUnitExposure(final String s) {
        delegate.endAdUnitExposure(s);
    }
    
    @Override
    public final void logEvent(final String s, final String s2, final Bundle bundle) {
        delegate.logEvent(s, s2, bundle);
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
    public final Map<String, Object> getUserProperties(final String s, final String s2, final boolean b) {
        return this.delegate.getUserProperties(s, s2, b);
    }
    
    @Override
    public final int getMaxUserProperties(final String s) {
        return this.delegate.getMaxUserProperties(s);
    }
    
    @Override
    public final void setConditionalUserProperty(final Bundle bundle) {
        this.delegate.setConditionalUserProperty(bundle);
    }
    
    @Override
    public final List<Bundle> getConditionalUserProperties(final String s, final String s2) {
        return this.delegate.getConditionalUserProperties(s, s2);
    }
    
    @Override
    public final void clearConditionalUserProperty(final String s, final String s2, final Bundle bundle) {
        this.delegate.clearConditionalUserProperty(s, s2, bundle);
    }
    
    @Override
    public final void beginAdUnitExposure(final String s) {
        this.delegate.beginAdUnitExposure(s);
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
