package uk.co.braratra.android.library.service.auto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.braratra.android.library.R;

/**
 * Decides whether a media browser caller may connect, by matching its single signing certificate
 * and package name against an XML allow-list.
 */
public class SDIPackageValidator {

	/**
	 * A class to encapsulate an allowed caller certificate
	 */
	private static final class CallerInfo {
		final String name;
		final String packageName;
		final boolean release;
		final String signingCertificate;

		public CallerInfo(String name, String packageName, boolean release, String signingCertificate) {
			this.name = name;
			this.packageName = packageName;
			this.release = release;
			this.signingCertificate = signingCertificate;
		}
	}

	/**
	 * Valid callers keyed by signing certificate
	 */
	private final Map<String, ArrayList<CallerInfo>> mValidCertificates;
	
	/**
	 * Constructor
	 * @param context Context to access XML resources
	 */
	public SDIPackageValidator(Context context){
		// A read failure is only logged, so the validator can end up with an empty map and reject
		// every caller that is not the system or this app.
		mValidCertificates = readValidCertificates(context.getResources().getXml(R.xml.allowed_media_browser_callers));
	}

	/**
	 * Builds a map from each certificate to its entries, so one certificate can be allowed for
	 * several packages.
	 */
	private Map<String, ArrayList<CallerInfo>> readValidCertificates(XmlResourceParser parser) {

		Map<String, ArrayList<CallerInfo>> validCertificates = new HashMap<>();

		try {
			int eventType = parser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG && parser.getName().equals("signing_certificate")) {

					String name = parser.getAttributeValue(null, "name");
					String packageName = parser.getAttributeValue(null, "package");
					boolean isRelease = parser.getAttributeBooleanValue(null, "release", false);
					// nextText() moves the parser to the end tag, and all whitespace is stripped
					// so the text can match a Base64 string encoded with NO_WRAP.
					String certificate = parser.nextText().replaceAll("\\s|\\n", "");

					CallerInfo info = new CallerInfo(name, packageName, isRelease, certificate);

					ArrayList<CallerInfo> infos = validCertificates.get(certificate);

					if (infos == null) {
						infos = new ArrayList<>();
						validCertificates.put(certificate, infos);
					}

					infos.add(info);
				}

				eventType = parser.next();
			}

		} catch(XmlPullParserException | IOException exception) {
			// Entries parsed before the error are kept and returned.
			JSALogUtil.e(exception, "Could not read allowed callers from XML.");
		} finally {
			parser.close();
		}

		return validCertificates;
	}

	/**
	 * This will return whether the media browser caller is allowed to interact with this app.
	 *
	 * @param context Context used to access the package manager.
	 * @param packageName The package name of the caller.
	 * @param callerUid The uid of the caller.
	 * @return Whether the caller is allowed.
	 */
	public boolean isCallerAllowed(Context context, String packageName, int callerUid) {

		// Always allow calls from the system (e.g. callUid = 1000) or self
		if ((Process.SYSTEM_UID == callerUid) || (Process.myUid() == callerUid)) {
			return true;
		}

		// Every other caller must exist as a package, have exactly one signature, and match both
		// certificate and package name.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		ArrayList<CallerInfo> validSignatures;

		try {

			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

		} catch(PackageManager.NameNotFoundException exception) {

			JSALogUtil.w(exception, "Package manager can't find package: ", packageName);
			return false;

		}

		// A package with zero signatures is also rejected here, although the log message only
		// mentions having more than one.
		if (packageInfo.signatures.length != 1) {

			JSALogUtil.w("Caller has more than one signature certificate!");
			return false;

		}

		// NO_WRAP keeps the encoding on a single line, matching how the XML certificates were
		// stripped of whitespace.
		String signature = Base64.encodeToString(packageInfo.signatures[0].toByteArray(), Base64.NO_WRAP);

		// Check signature

		validSignatures = mValidCertificates.get(signature);

		if (validSignatures == null) {

			JSALogUtil.v("Signature for caller ", packageName, " is not valid: \n", signature);

			if (mValidCertificates.isEmpty()) {
				JSALogUtil.w("The list of valid certificates is empty. Either your file ",
						"res/xml/allowed_media_browser_callers.xml is empty or there was an error ",
						"while reading it. Check previous log messages.");
			}

			return false;
		}

		// Check the package name against the callers registered for this signature
		StringBuffer expectedList = new StringBuffer();

		// A matching certificate is not enough on its own: the package name must also be listed
		// under that certificate.
		for (CallerInfo info : validSignatures) {
			if (packageName.equals(info.packageName)) {
				return true;
			}
			expectedList.append(info.packageName).append(' ');
		}

		return false;
	}
}
