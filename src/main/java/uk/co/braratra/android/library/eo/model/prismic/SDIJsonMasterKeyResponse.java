/*
 * Jackson model of a response listing refs. getMasterKey returns the ref string of the first entry
 * flagged isMasterRef: for refs [{ref "a", false}, {ref "b", true}] it returns "b", and if no
 * entry is flagged it throws IllegalStateException.
 */
package uk.co.braratra.android.library.eo.model.prismic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SDIJsonMasterKeyResponse
{
    @JsonProperty("refs")
    private List<Ref> mRefs;

    public String getMasterKey()
    {
        for (final Ref ref : mRefs)
        {
            if (ref.isMasterRef())
            {
                return ref.getRef();
            }
        }

        throw new IllegalStateException("Prismatic master ref request does not contain a master ref");
    }

    public static class Ref
    {
        @JsonProperty("ref")
        private String mRef;

        @JsonProperty("isMasterRef")
        private boolean mIsMasterRef;

        public String getRef()
        {
            return mRef;
        }

        public boolean isMasterRef()
        {
            return mIsMasterRef;
        }
    }
}
