/*
 * Supplies a zone id string per index, a request timeout and a server address.
 */
package uk.co.braratra.commons.module.adswizz;

public interface SCMAdsWizzConfig {
    String getZoneId(int zoneIdIndex);
    long getRequestTimeout();
    String getServerUrl();
}
