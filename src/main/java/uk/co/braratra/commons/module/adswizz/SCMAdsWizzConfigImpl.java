/*
 * Returns constants; getZoneId only inserts the index into a fixed template, so index 3 gives
 * [{z:2573,n:3}].
 */
package uk.co.braratra.commons.module.adswizz;

public class SCMAdsWizzConfigImpl implements SCMAdsWizzConfig {
    @Override
    public String getZoneId(int zoneIdIndex) {
        return "[{z:2573,n:" + zoneIdIndex + "}]";
    }

    @Override
    public long getRequestTimeout() {
        return 10000;
    }

    @Override
    public String getServerUrl() {
        return "demo.adswizz.com";
    }
}
