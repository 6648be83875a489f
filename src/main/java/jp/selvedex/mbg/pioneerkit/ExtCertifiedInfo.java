/*
 * An immutable holder of the app's certification strings, which KitConnection writes in company,
 * package, secret order into the payload it sends when the head unit service connects.
 */
package jp.selvedex.mbg.pioneerkit;

/**
 * The app's certification for the head unit: company name, package name and secret.
 */
public class ExtCertifiedInfo {
	private final String companyName;
	private final String packageName;
	private final String secret;

	public ExtCertifiedInfo(String companyName, String packageName, String secret) {
		this.companyName = companyName;
		this.packageName = packageName;
		this.secret = secret;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSecret() {
		return secret;
	}
}
