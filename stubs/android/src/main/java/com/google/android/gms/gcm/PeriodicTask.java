// Stand-in for com.google.android.gms.gcm.PeriodicTask (Google Play services GCM, not served
// here): a task repeated every period seconds.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long period;

    PeriodicTask(Builder b) {
        super(b.serviceName, b.tag, b.updateCurrent);
        period = b.period;
    }

    public long getPeriod() {
        return period;
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private boolean updateCurrent;
        private long period = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Seconds between runs. */
        public Builder setPeriod(long period) {
            this.period = period;
            return this;
        }

        /** Replace a task already scheduled under the same tag (else the earlier one stays). */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            if (serviceName == null || tag == null || period <= 0) {
                throw new IllegalArgumentException("service, tag and a positive period are required");
            }
            return new PeriodicTask(this);
        }
    }
}
