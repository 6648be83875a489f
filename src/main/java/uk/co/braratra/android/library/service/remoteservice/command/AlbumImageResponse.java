/*
 * Pairs an album id with a bitmap held as a String and its MIME type.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface AlbumImageResponse {

    long getAlbumId();

    void setAlbumId(long albumId);

    String getMimeType();

    String getBitmap();

    void setBitmap(String bitmap);

    void setMimeType(String mimeType);

}
