// Stand-in for Google Analytics' hit builders: each builds the hit's parameters as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Only the setters shown exist here; Google Analytics' HitBuilder also offers
     * setCustomDimension, setCustomMetric and setNonInteraction.
     */
    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        /**
         * Package-private and taking any Object, unlike Google Analytics, whose set(String,
         * String) is public; a null value is skipped here.
         */
        @SuppressWarnings("unchecked")
        T set(String name, Object value) {
            if (value != null) {
                mParams.put(name, String.valueOf(value));
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }
        public EventBuilder setCategory(String category) { return set("&ec", category); }
        public EventBuilder setAction(String action) { return set("&ea", action); }
        public EventBuilder setLabel(String label) { return set("&el", label); }
        public EventBuilder setValue(long value) { return set("&ev", value); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }
        public TransactionBuilder setTransactionId(String id) { return set("&ti", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("&ta", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("&tr", revenue); }
        public TransactionBuilder setTax(double tax) { return set("&tt", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("&ts", shipping); }
        public TransactionBuilder setCurrencyCode(String code) { return set("&cu", code); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }
        public ItemBuilder setTransactionId(String id) { return set("&ti", id); }
        public ItemBuilder setName(String name) { return set("&in", name); }
        public ItemBuilder setSku(String sku) { return set("&ic", sku); }
        public ItemBuilder setCategory(String category) { return set("&iv", category); }
        public ItemBuilder setPrice(double price) { return set("&ip", price); }
        public ItemBuilder setQuantity(long quantity) { return set("&iq", quantity); }
        public ItemBuilder setCurrencyCode(String code) { return set("&cu", code); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }
        public TimingBuilder setCategory(String category) { return set("&utc", category); }
        public TimingBuilder setValue(long value) { return set("&utt", value); }
        public TimingBuilder setVariable(String variable) { return set("&utv", variable); }
        public TimingBuilder setLabel(String label) { return set("&utl", label); }
    }
}
