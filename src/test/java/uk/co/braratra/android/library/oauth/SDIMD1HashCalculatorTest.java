package uk.co.braratra.android.library.oauth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.StoreTestRunner;

@RunWith(StoreTestRunner.class)
@Config(application = android.app.Application.class)
public class SDIMD1HashCalculatorTest {

    @Test
    public void signsTheOauthSpecificationExample() throws Exception {
        String base = "GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26oauth_consumer_key%3Ddpf43f3p2l4k3l03"
            + "%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1191242096"
            + "%26oauth_token%3Dnnch734d00sl2jdk%26oauth_version%3D1.0%26size%3Doriginal";
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=",
            SDIMD1HashCalculator.calculateRFC2104HMAC(base, "kd94hf93k423kf44&pfkkdhi9sl3r4s00"));
    }
}
