/*
 * Unit test of SDICountryCodeUtil.getDerivedCountryCode through derive with fixed tables.
 * COUNTRIES and SHOPS are read pairwise, so GB goes with shop 34, US with 2 and EU with 70, and
 * EU_ONLY lists countries sent to the EU shop.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.braratra.android.StoreTestRunner;

@RunWith(StoreTestRunner.class)
public class SDICountryCodeUtilTest {

    private static final String[] COUNTRIES = {"GB", "US", "EU"};
    private static final String[] SHOPS = {"34", "2", "70"};
    private static final String[] EU_ONLY = {"FR", "ES"};

    private static String derive(String... sources) {
        SDICountryCodeUtil.DerivedCountryCode d = SDICountryCodeUtil.getDerivedCountryCode(COUNTRIES, SHOPS, EU_ONLY, sources);
        // derive joins the result as "country/shop", for example "GB/34".
        return d.getCountryCode() + "/" + d.getShopId();
    }

    /** The country rules: first non-empty source wins, in any case; a country without its own shop goes to the EU shop; none gives worldwide (XW), which has no shop. */
    @Test
    public void countryAndShopAreDerived() {
        assertEquals("GB/34", derive("gb"));
        // The null and "" sources are skipped, and US wins before GB.
        assertEquals("US/2", derive(null, "", "US", "GB"));
        assertEquals("EU/70", derive("fr"));
        try {
            // JP is in neither table, so derivation falls to XW, which has no shop, and throws.
            derive("JP");
            fail("a country without a shop must be refused");
        } catch (SDICountryCodeUtil.IllegalCountryCodeException e) {
            assertEquals("XW", e.getCountryCode());
        }
    }
}
