/*
 * Maps chart responses for artists, releases and tracks from XML with the Simple XML framework.
 * Each chart kind has one public response class, with private classes for the chart and its items.
 * The framework fills the annotated fields, using @Path to reach nested elements such as
 * track/release, then calls each @Commit method. Item commits enlarge cover URLs, and each
 * response commit converts the parsed items into the app's chart entities in a public list.
 * Callers read that list, mErrorMessageResId and getTotalItemCount after deserialization.
 */
package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;

public class SDIChartsUtil {

	/**
	 * strict=false lets the parser skip elements and attributes that have no matching field.
	 */
	@Root(name="response", strict=false)
	public static class ChartArtistResponse {

		@Attribute(name="status")
		public String mStatus;

		/**
		 * Starts empty and stays empty when commit returns early for a missing chart or missing
		 * items.
		 */
		public List<SDIChartArtist> mChartArtists = new ArrayList<SDIChartArtist>();

		@Element(name="chart", required=false)
		public ArtistChart mChart;

		@Attribute(name="version")
		public String mVersion;

		/**
		 * -1 means no error; commit sets a string resource id when the chart element is absent.
		 */
		public int mErrorMessageResId = -1;

		@Commit
		public void commit() {
			if (mChart == null) {
				// A response without a chart element is treated as a connectivity failure for
				// display.
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}
			else if(mChart.mChartItems == null) {
				return;
			}

			mChartArtists = JSAArrayUtil.map(mChart.mChartItems, new JSAArrayUtil.MapFunction<ChartArtist, SDIChartArtist>() {
				@Override
				public SDIChartArtist map(ChartArtist item) {
					final SDIChartArtist lResult = new SDIChartArtist();
					lResult.setArtistName(item.mName);
					lResult.setArtistSdiId(item.mArtistSdiId);
					// Position is stored as text, e.g. position 7 becomes "7".
					lResult.setChartNumber(String.valueOf(item.mPosition));
					lResult.setArtistImageUrl(item.mArtistImageUrl);

					return lResult;
				}}
			);
		}

		public int getTotalItemCount() {
			// Returns 0 when the chart element was absent, so paging code gets 0 instead of an
			// exception.
			return mChart != null ? mChart.mTotalItems : 0;
		}
	}

	@Root(name="chart", strict=false)
	private static class ArtistChart {

		/**
		 * These elements are required, so a chart missing page, pageSize, totalItems or type fails
		 * to deserialize.
		 */
		@Element(name="page", required=true)
		public int mPage;

		@Element(name="pageSize", required=true)
		public int mPageSize;

		@Element(name="totalItems", required=true)
		public int mTotalItems;

		@Element(name="type", required=true)
		public String mType;

		@ElementList(inline=true, entry="chartItem")
		public List<ChartArtist> mChartItems;
	}

	@Root(name="chartItem", strict=false)
	private static class ChartArtist {

		@Element(name="position")
		public int mPosition;

		@Attribute(name="id")
		@Path("artist")
		public long mArtistSdiId;

		@Element(name="change")
		public String mChange;

		@Element(name="name")
		@Path("artist")
		public String mName;

		@Element(name="image")
		@Path("artist")
		public String mArtistImageUrl;
	}

	@Root(name="response", strict=false)
	public static class ChartReleaseResponse {

		@Attribute(name="status")
		public String mStatus;

		public List<SDIChartRelease> mChartReleases = new ArrayList<SDIChartRelease>();

		@Element(name="chart", required=false)
		public ReleaseChart mChart;

		@Attribute(name="version")
		public String mVersion;

		public int mErrorMessageResId = -1;

		@Commit
		public void commit() {
			if (mChart == null) {
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}
			else if(mChart.mChartItems == null) {
				return;
			}

			mChartReleases = JSAArrayUtil.map(mChart.mChartItems, new JSAArrayUtil.MapFunction<ChartRelease, SDIChartRelease>() {
				@Override
				public SDIChartRelease map(ChartRelease item) {
					final SDIChartRelease lResult = new SDIChartRelease();
					lResult.setArtistName(item.mArtistAppearsAs);
					lResult.setArtistSdiId(item.mArtistSdiId);
					lResult.setChartNumber(String.valueOf(item.mPosition));
					// Formats, release date and packages all come from the nested download
					// element.
					lResult.setFormats(SDIPackage.Util.getFormats(item.mDownload));
					lResult.setCoverUrl(item.mCoverUrl);
					lResult.setReleaseDate(item.mDownload.getReleaseDate());
					lResult.setSdiId(item.mReleaseSdiId);
					lResult.setTitle(item.mTitle);
					lResult.setVersion(item.mVersion);
					lResult.setPackages(item.mDownload.getPackages());

					return lResult;
				}
			});
		}

		public int getTotalItemCount() {
			return mChart != null ? mChart.mTotalItems : 0;
		}
	}

	@Root(name="chart", strict=false)
	private static class ReleaseChart {

		@Element(name="page", required=true)
		public int mPage;

		@Element(name="pageSize", required=true)
		public int mPageSize;

		@Element(name="totalItems", required=true)
		public int mTotalItems;

		@Element(name="type", required=true)
		public String mType;

		@ElementList(entry = "chartItem", inline = true)
		public List<ChartRelease> mChartItems;
	}

	@Root(name = "chartItem", strict = false)
	private static class ChartRelease {

		@Element(name="position")
		public int mPosition;

		@Attribute(name="id")
		@Path("release")
		public long mReleaseSdiId;

		@Element(name="title")
		@Path("release")
		public String mTitle;

		/**
		 * Version is optional; when absent the field stays null.
		 */
		@Element(name = "version", required = false)
		@Path("release")
		public String mVersion;

		@Element(name = "image")
		@Path("release")
		public String mCoverUrl;

		@Element(name = "appearsAs")
		@Path("release/artist")
		public String mArtistAppearsAs;

		/**
		 * Same attribute name as the release id but a deeper path, so the two ids stay distinct.
		 */
		@Attribute(name = "id")
		@Path("release/artist")
		public long mArtistSdiId;

		@Element(name="download")
		@Path("release")
		public SDIXmlUtil.XmlDownload mDownload;

		/**
		 * The framework commits each item once it is read, before the response commit copies
		 * mCoverUrl, so the copied URL is already the enlarged one.
		 */
		@Commit
		public void commit() {
			if(mCoverUrl == null) return;

			// Replace small cover with medium size.
			mCoverUrl = mCoverUrl.replace("_50.", "_100.");
		}
	}

	@Root(name="response", strict=false)
	public static class ChartTrackResponse {

		@Attribute(name = "status")
		public String mStatus;

		@Element(name = "chart", required = false)
		public TrackChart mChart;

		public List<SDIChartTrack> mChartTracks = new ArrayList<SDIChartTrack>();

		@Attribute(name = "version")
		public String mVersion;

		public int mErrorMessageResId = -1;

		@Commit
		public void commit() {
			if(mChart == null) {
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}
			else if(mChart.mChartItems == null) {
				return ;
			}

			mChartTracks = JSAArrayUtil.map(mChart.mChartItems, new JSAArrayUtil.MapFunction<ChartTrack, SDIChartTrack>() {
				@Override
				public SDIChartTrack map(ChartTrack pItem) {
					final SDIChartTrack lResult = new SDIChartTrack();
					lResult.setArtistName(pItem.mArtistAppearsAs);
					lResult.setArtistSdiId(pItem.mArtistSdiId);
					lResult.setChartNumber(String.valueOf(pItem.mPosition));
					lResult.setCoverUrl(pItem.mCoverUrl);
					// Unlike the DOM parser for artist top tracks, the duration here is the raw
					// integer as text, e.g. 225 becomes "225", with no formatting or parentheses.
					lResult.setDuration(String.valueOf(pItem.mDuration));
					lResult.setReleaseSdiId(pItem.mReleaseSdiId);
					lResult.setReleaseTitle(pItem.mReleaseTitle);
					lResult.setReleaseVersion(pItem.mReleaseVersion);
					lResult.setSdiId(pItem.mTrackSdiId);
					lResult.setTitle(pItem.mTrackTitle);
					lResult.setTrackVersion(pItem.mTrackVersion);
					// The same package list reference is handed over; it is null when the optional
					// packages element under track/download is absent.
					lResult.setPackages(pItem.mPackages);

					return lResult;
				}
			});
		}

		public int getTotalItemCount() {
			return mChart != null ? mChart.mTotalItems : 0;
		}
	}
	
	@Root(name = "chart", strict = false)
	private static class TrackChart {

		@Element(name = "page")
		public int mPage;

		@Element(name = "pageSize")
		public int mPageSize;

		@Element(name = "totalItems")
		public int mTotalItems;

		@Element(name = "type")
		public String mType;

		/**
		 * required=false lets a chart with no chartItem elements parse, leaving the list null so
		 * commit keeps the empty result.
		 */
		@ElementList(entry = "chartItem", inline = true, required = false)
		public List<ChartTrack> mChartItems;
	}

	@Root(name = "chartItem", strict = false)
	private static class ChartTrack {

		@Element(name = "position")
		public int mPosition;

		@Element(name = "duration")
		@Path("track")
		public int mDuration;

		@Attribute(name = "id")
		@Path("track")
		public long mTrackSdiId;

		@Element(name = "title")
		@Path("track")
		public String mTrackTitle;

		@Element(name = "version", required = false)
		@Path("track")
		public String mTrackVersion;

		/**
		 * The mapping requires trackNumber even though commit does not copy it.
		 */
		@Element(name = "trackNumber")
		@Path("track")
		public int mTrackNumber;

		@Attribute(name = "id")
		@Path("track/release")
		public long mReleaseSdiId;

		@Element(name = "title")
		@Path("track/release")
		public String mReleaseTitle;

		@Element(name = "version", required = false)
		@Path("track/release")
		public String mReleaseVersion;

		@Element(name = "image")
		@Path("track/release")
		public String mCoverUrl;

		@Element(name = "appearsAs")
		@Path("track/artist")
		public String mArtistAppearsAs;

		@Attribute(name = "id")
		@Path("track/artist")
		public long mArtistSdiId;

		@ElementList(name = "packages", required = false)
		@Path("track/download")
		public List<SDIXmlUtil.XmlJsonPackage> mPackages;

		@Commit
		public void commit() {
			if(mCoverUrl == null) return;

			// Replace small cover with medium size.
			mCoverUrl = mCoverUrl.replace("_50.", "_100.");
		}

	}
}
