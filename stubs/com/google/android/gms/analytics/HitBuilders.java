/*
 * Stand-in for Google Analytics' hit builders (its collection server is not reachable here): a
 * hit is a map of named values.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        /**
         * Keys here are plain names such as "category", unlike the real builders, which use
         * Measurement Protocol keys such as "&ec".
         */
        private final Map<String, String> hit = new TreeMap<>();

        HitBuilder(String type) {
            hit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        T set(String name, String value) {
            if (value != null) {
                hit.put(name, value);
            }
            return self();
        }

        public T setCategory(String category) {
            return set("category", category);
        }

        public T setLabel(String label) {
            return set("label", label);
        }

        public T setValue(long value) {
            return set("value", String.valueOf(value));
        }

        public T setAll(Map<String, String> values) {
            hit.putAll(values);
            return self();
        }

        public Map<String, String> build() {
            return new TreeMap<>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }
    }
}
