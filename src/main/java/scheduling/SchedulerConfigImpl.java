/*
 * An immutable holder for a SchedulerConfig: a Clock and a map of ConfigValue per Priority, both
 * rejected if null. Equality and hashing use both fields, so configs with equal clocks and equal
 * maps compare equal.
 */
package scheduling;

import java.util.Map;

import priority.Priority;
import time.Clock;

final class SchedulerConfigImpl extends SchedulerConfig {

    private final Clock clock;
    private final Map<Priority, ConfigValue> values;

    SchedulerConfigImpl(Clock clock, Map<Priority, ConfigValue> values) {
        if (clock == null) {
            throw new NullPointerException("Null clock");
        }
        this.clock = clock;
        if (values == null) {
            throw new NullPointerException("Null values");
        }
        this.values = values;
    }

    @Override
    Clock getClock() {
        return clock;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any SchedulerConfig is compared through its getters, not only instances of this class.
        if (o instanceof SchedulerConfig) {
            SchedulerConfig that = (SchedulerConfig) o;
            return this.clock.equals(that.getClock()) && this.values.equals(that.getValues());
        }
        return false;
    }

    @Override
    Map<Priority, ConfigValue> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h = h * 1000003 ^ hash. For field hashes a then b, the result
        // is ((1 * 1000003) ^ a) * 1000003 ^ b, with int overflow wrapping.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= clock.hashCode();
        h$ *= 1000003;
        h$ ^= values.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "SchedulerConfig{"
                + "clock=" + clock + ", "
                + "values=" + values
                + "}";
    }
}
