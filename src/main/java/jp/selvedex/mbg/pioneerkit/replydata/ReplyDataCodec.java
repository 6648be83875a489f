/*
 * Turns reply objects into big-endian byte messages, and reads a long back out of a byte array.
 * encodeByType picks an encoder from a numeric type. Each encoder checks that the object is its
 * matching subclass and throws IllegalArgumentException otherwise. It then writes a type byte, an
 * 8-byte track id and a type-specific body through a DataOutputStream over an in-memory buffer.
 * encodeSettingInfo follows the same pattern for setting replies but produces bytes only for mode
 * 1. I/O failures are printed and become a null result, or -1 in readLong.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReplyDataCodec {
	
	/**
	 * Reads the first 8 bytes as a big-endian long and ignores any bytes after them. An array
	 * shorter than 8 bytes makes readLong fail; the error is printed and -1 is returned, which
	 * looks the same as a stored -1.
	 */
	public static long readLong(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		long l = -1;
		try {
			l = dis.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return l;
	}
	
	/**
	 * Types 2 to 6 go to the info, title, artist, album and elapsed-time encoders, and any other
	 * type returns null. Only the type argument picks the encoder, so a replyData of a different
	 * subclass still reaches it and triggers that encoder's IllegalArgumentException.
	 */
	public static byte[] encodeByType(int type, TrackInfoReplyDataBase replyData) {
		byte[] retData = null;
		switch (type) {
		case 2:
			retData = encodeInfo(replyData); 
			break;
		case 3:
			retData = encodeTrackTitle(replyData); 
			break;
		case 4:
			retData = encodeArtistName(replyData); 
			break;
		case 5:
			retData = encodeAlbumTitle(replyData);
			break;
		case 6:
			retData = encodeElapsedTime(replyData);
			break;

		default:
			break;
		}
		return retData;
	}
	
	/**
	 * Produces 13 bytes: type (1), track id (8), track type (2) and genre index (2). writeShort
	 * and writeByte keep only the low 16 and 8 bits of their int arguments.
	 */
	public static byte[] encodeInfo(TrackInfoReplyDataBase replyData) {
		if (replyData instanceof TrackInfoReplyData) {
			TrackInfoReplyData info = (TrackInfoReplyData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(info.getType());
				long trackId = info.getTrackId();
				dos.writeLong(trackId);
				int trackType = info.getTrackType();
				dos.writeShort(trackType);
				int genreIndex = info.getGenreIndex();
				dos.writeShort(genreIndex);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}

	/**
	 * For mode 1 this produces 4 bytes: the mode, enabled as 1 or 0, the flag byte and a trailing
	 * zero byte. Any other mode returns null and writes nothing.
	 */
	public static byte[] encodeSettingInfo(SettingReplyDataBase replyData) {
		if (replyData instanceof TrackSettingInfoReplyData) {
			TrackSettingInfoReplyData info = (TrackSettingInfoReplyData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte buff0 = 0;
			try {
				if (1 == info.getMode()) {
					dos.writeByte(info.getMode());
					
					if (info.isEnabled()) {
						dos.writeByte(1);
					} else {
						dos.writeByte(0);
					}
					
					// one bit per flag, lowest bit first
					if (info.isFlagBit0()) {
						buff0 |= 1 << 0;
					}
					if (info.isFlagBit1()) {
						buff0 |= 1 << 1;
					}
					if (info.isFlagBit2()) {
						buff0 |= 1 << 2;
					}
					if (info.isFlagBit3()) {
						buff0 |= 1 << 3;
					}
					if (info.isFlagBit4()) {
						buff0 |= 1 << 4;
					}
					if (info.isFlagBit5()) {
						buff0 |= 1 << 5;
					}
					if (info.isFlagBit6()) {
						buff0 |= 1 << 6;
					}
					if (info.isFlagBit7()) {
						buff0 |= 1 << 7;
					}
					// Example: flags 0 and 2 set give 1 | 4 = 5. Flag 7 alone sets the sign bit,
					// so the byte holds -128 and is written as 0x80.
					dos.writeByte(buff0);
					dos.writeByte(0);
				} else {
					return null;
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}
	
	/**
	 * After the type and id comes a 2-byte length, then the UTF-8 bytes of the title with a NUL
	 * appended; the length counts the NUL. A track id of -1 or a null title instead writes length
	 * 0 and a single zero byte.
	 */
	public static byte[] encodeTrackTitle(TrackInfoReplyDataBase replyData) {
		if (replyData instanceof TrackTitleReplyData) {
			TrackTitleReplyData info = (TrackTitleReplyData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(info.getType());
				long trackId = info.getTrackId();
				dos.writeLong(trackId);
				String trackTitle = info.getTrackTitle();
				if (-1 == info.getTrackId() || null == trackTitle) {
					dos.writeShort(0);
					dos.writeByte(0);
				} else {
					// Example: "Abc" becomes the 4 bytes 41 62 63 00, preceded by the length 00
					// 04, for 15 bytes in all. An empty title gives length 1 and one zero byte.
					trackTitle += '\000';
					// The getBytes overload that takes a charset name declares
					// UnsupportedEncodingException, which is an IOException, so the catch below
					// covers it.
					dos.writeShort(trackTitle.getBytes("utf8").length);
					dos.write(trackTitle.getBytes("utf8"));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}

	/**
	 * Same layout as encodeTrackTitle, with the artist name as the string.
	 */
	public static byte[] encodeArtistName(TrackInfoReplyDataBase replyData) {
		if (replyData instanceof TrackArtistNameReplyData) {
			TrackArtistNameReplyData info = (TrackArtistNameReplyData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(info.getType());
				long trackId = info.getTrackId();
				dos.writeLong(trackId);
				String artistName = info.getArtistName();
				if (-1 == info.getTrackId() || null == artistName) {
					dos.writeShort(0);
					dos.writeByte(0);
				} else {
					artistName += '\000';
					dos.writeShort(artistName.getBytes("utf8").length);
					dos.write(artistName.getBytes("utf8"));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}

	/**
	 * Same layout as encodeTrackTitle, with the album title as the string.
	 */
	public static byte[] encodeAlbumTitle(TrackInfoReplyDataBase replyData) {
		if (replyData instanceof TrackAlbumTitleReplyData) {
			TrackAlbumTitleReplyData info = (TrackAlbumTitleReplyData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(info.getType());
				long trackId = info.getTrackId();
				dos.writeLong(trackId);
				String albumTitle = info.getAlbumTitle();
				if (-1 == info.getTrackId() || null == albumTitle) {
					dos.writeShort(0);
					dos.writeByte(0);
				} else {
					albumTitle += '\000';
					dos.writeShort(albumTitle.getBytes("utf8").length);
					dos.write(albumTitle.getBytes("utf8"));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}

	/**
	 * Produces 11 bytes: the type, the track id and the low 16 bits of the elapsed time.
	 */
	public static byte[] encodeElapsedTime(TrackInfoReplyDataBase replyData) {
		if (replyData instanceof TrackElapsedTimeNotificationData) {
			TrackElapsedTimeNotificationData info = (TrackElapsedTimeNotificationData)replyData;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(info.getType());
				long trackId = info.getTrackId();
				dos.writeLong(trackId);
				dos.writeShort(info.getElapsedTime());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		} else {
			throw new IllegalArgumentException("param class type unmatched");
		}
	}

}
