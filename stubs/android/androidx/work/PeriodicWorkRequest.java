// Stand-in for androidx.work.PeriodicWorkRequest (library not served here): the members this app calls.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** A worker class to run once in every interval, within the last flex part of the interval. */
public final class PeriodicWorkRequest {
    public static final long MIN_PERIODIC_INTERVAL_MILLIS = 15 * 60 * 1000L;
    public static final long MIN_PERIODIC_FLEX_MILLIS = 5 * 60 * 1000L;

    final Class<? extends Worker> workerClass;
    final long intervalMillis;
    final long flexMillis;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        intervalMillis = builder.intervalMillis;
        flexMillis = builder.flexMillis;
        constraints = builder.constraints;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long intervalMillis;
        private final long flexMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit,
                long flexInterval, TimeUnit flexIntervalTimeUnit) {
            this.workerClass = workerClass;
            // Shorter values are raised to the minimums, and the flex never exceeds the interval.
            intervalMillis = Math.max(MIN_PERIODIC_INTERVAL_MILLIS, repeatIntervalTimeUnit.toMillis(repeatInterval));
            flexMillis = Math.min(intervalMillis,
                    Math.max(MIN_PERIODIC_FLEX_MILLIS, flexIntervalTimeUnit.toMillis(flexInterval)));
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
