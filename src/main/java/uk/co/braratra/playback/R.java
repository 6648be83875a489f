package uk.co.braratra.playback;

public final class R {
	
	private R() {
		// deliberately empty
	}
	
}
