/*
 * Supplies the base URLs that endpoint URLs are built on, one per server area.
 */
package uk.co.braratra.commons.module.core;

public interface SCMServerConfig {
    String getServerBaseUrl();
    String getServerBaseUrlAccount();
    String getServerBaseUrlMediaAccount();
    String getServerBaseUrlCreditCard();
    String getServerBaseUrlTrackPreview();
}
