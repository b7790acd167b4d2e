/*
 * Exposes a Joda-Time PeriodType and the value stored at each field index.
 */
package garteto;

import org.joda.time.PeriodType;

public interface PeriodAccessor
{
    int getFieldValue(int index);
    
    PeriodType getPeriodType();
}
