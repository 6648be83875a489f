package uk.co.braratra.playback.driver;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlaybackDriver;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.future.SDFuture;

/**
 * A driver that forwards all playback calls to another driver.
 * @param <Item> The subtype of SDMusicItem this driver can handle.
 * @param <Provider> The subtype of SDMusicItemDataProvider this driver can handle.
 * @param <Except> The subtype of Exception this driver can handle.
 */
public class SDProxyPlaybackDriver<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider, Except extends Exception> implements SDMusicPlaybackDriver<Item, Provider, Except> {
	
	/**
	 * Every call is forwarded unchanged, including the future, snapshot, index, position and
	 * exception. The returned action is never altered.
	 */
	private final SDMusicPlaybackDriver<Item, Provider, Except> mDriver;
	
	/**
	 * Not null-checked here; a null driver fails only on the first forwarded call.
	 */
	public SDProxyPlaybackDriver(SDMusicPlaybackDriver<Item, Provider, Except> driver) {
		mDriver = driver;
	}
	
	@Override
	public PlaybackAction onPlaybackComplete(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition) {
		// Extend this class and override single methods to change one callback while keeping the
		// others delegated.
		return mDriver.onPlaybackComplete(future, snapshot, index, playbackPosition);
	}

	@Override
	public PlaybackAction onPlaybackError(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition, Except e) {
		return mDriver.onPlaybackError(future, snapshot, index, playbackPosition, e);
	}

	@Override
	public PlaybackAction onSelectedItemChange(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index) {
		return mDriver.onSelectedItemChange(future, snapshot, index);
	}
	
}
