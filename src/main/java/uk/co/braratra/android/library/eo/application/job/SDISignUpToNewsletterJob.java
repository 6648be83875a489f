/*
 * Subscribes an email address to a shop's newsletter list in a background job. The shop id selects
 * a list id from a fixed table; a shop outside the table yields a null response and no request is
 * sent. Otherwise the list id, email and API key are serialized to JSON with the injected
 * ObjectMapper and posted to the list-subscribe endpoint through the shared HTTP client. The JSON
 * reply is then read into Response.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDISignUpToNewsletterJob extends JDHDaggerBackgroundJob<SDISignUpToNewsletterJob.Response>
{

    @Inject ObjectMapper mMapper;
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SHOP_ID = "shop_id";


    // static methods ..................................................................................................


    public static Bundle buildBundle(String shopId, String emailAddress)
    {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EMAIL, emailAddress);
        bundle.putString(EXTRA_SHOP_ID, shopId);
        return bundle;
    }


    // constructors ....................................................................................................


    public SDISignUpToNewsletterJob(Context context)
    {
        super(context);
    }


    // Job overrides ...................................................................................................


    @Override public Response execute(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception
    {
        final String emailAddress = bundle.getString(EXTRA_EMAIL);
        final String shopId = bundle.getString(EXTRA_SHOP_ID);
        // The instance execute only unpacks the bundle; the static overload does the lookup and
        // the request.
        return execute(mMapper, shopId, emailAddress);
    }


    @Override public Response handleException(Bundle bundle, Exception e, JSAStoppableProcess stoppableProcess)
    {
        e.printStackTrace();
        // Prints the stack trace and returns null, the same value execute gives for an unlisted
        // shop, so a null result does not show which case occurred.
        return null;
    }


    // static methods ..................................................................................................


    public static Response execute(ObjectMapper mapper, String shopId, String emailAddress) throws IOException
    {
        // newsletter list id per shop id
        String listId = null;
        // A String switch compares with equals, so a null shopId throws NullPointerException here.
        switch (shopId)
        {
            case "34":
            {
                listId = "eba600562d";
                break;
            }

            case "265":
            {
                listId = "f315bd8af2";
                break;
            }

            case "480":
            {
                listId = "f3d2682233";
                break;
            }

            case "820":
            {
                listId = "a9268c9025";
                break;
            }

            case "826":
            {
                listId = "4a5fa4a313";
                break;
            }

            case "827":
            {
                listId = "06574130bc";
                break;
            }

            case "1069":
            {
                listId = "94b470c95a";
                break;
            }

            case "1102":
            {
                listId = "723397";
                break;
            }

            case "1064":
            {
                listId = "3144e7ed66";
                break;
            }

            default:
            {
                // do nothing, there is no list for this shop
                break;
            }
        }

        // if there is no id, do nothing
        if (listId == null)
        {
            return null;
        }

        final HttpPost httpPost = SDIServerUtil.getHttpPost("https://us2.api.mailchimp.com/2.0/lists/subscribe.php", true, true);
        // NewsLetterBody is written as an object with the keys id, email and apikey, where email
        // is itself an object holding an email key.
        final String body = mapper.writeValueAsString(new NewsLetterBody(listId, emailAddress));
        final StringEntity entity = new StringEntity(body);
        httpPost.setEntity(entity);
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(httpPost);
        // The reply is parsed whatever its HTTP status is; callers detect a failed subscription
        // with Response.isError.
        return mapper.readValue(response.getEntity().getContent(), Response.class);
    }


    public static class NewsLetterBody
    {
        public NewsLetterBody(String listId, String emailAddress)
        {
            this.id = listId;
            this.email = new NewsLetterEmail(emailAddress);
        }

        @JsonProperty String id;
        @JsonProperty("email") NewsLetterEmail email;
        @JsonProperty String apikey = "YOUR_MAILCHIMP_API_KEY";
    }


    public static class NewsLetterEmail
    {
        public NewsLetterEmail(String emailAddress)
        {
            this.email = emailAddress;
        }

        @JsonProperty String email;
    }


    /**
     * Filled from the JSON reply; the public fields let Jackson set them directly.
     */
    public static class Response
    {
        public boolean isError()
        {
            // True only when status is exactly "error"; a missing status counts as no error.
            return status != null && status.equals("error");
        }

        public String code;
        public String error;
        public String status;
        public String email;
        public String name;

    }

}
