package nz.co.meldavia.android.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;

/**
 * A file download and cache utility.
 */
public class JSAFileDownloader 
{
   private static final String TAG = "JSAFileDownloader";
   
   private static final String HTTP_REQUEST_HEADER_RANGE = "Range";
   private static final String HTTP_REQUEST_HEADER_CONNECTION = "Connection";
   
   private static final String HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";
   private static final int    HTTP_RESPONSE_CODE_OK              = 200;
   private static final int    HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;
   
   private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern
         .compile( "bytes (\\d+)-(\\d+)/(\\d+)" );
   
   private JSALogger mLogger = JSAAndroidLogger.instance();
   
   private long mConnectionTimeout = 30 * 1000;
   private long mReadTimeout       = 30 * 1000;
   
   private State mCurrentState = State.NOT_STARTED;
   
   private final Set<Listener> mListeners = new HashSet<Listener>();
   
   /**
    * This is the proportion of the whole download between progress events. 0.05 gives an event
    * about every 5%.
    */
   private double mEventProgressGranularity = 0.05;
   
   private boolean mStop;
   
   private String[] mPermittedContentTypes;
   
   /**
    * This is the size of each read and write. Every full buffer causes one file open, one write
    * and one close.
    */
   private int     mBufferSizeBytes = 1024;
   private boolean mUsePartFile;
   
   /**
    * Creates the file download object.
    */
   public JSAFileDownloader()
   {
   }
   
   /**
    * Creates the file download object.
    * 
    * @param timeoutDelay - number of <code>ms</code> to allow between network packets.
    */
   public JSAFileDownloader(long timeoutDelay)
   {
      mReadTimeout = timeoutDelay;
   }
   
   /**
    * Creates the file download object.
    * 
    * @param connectionTimeout - number of <code>ms</code> to allow for connection timeouts.
    * @param readTimeout       - number of <code>ms</code> to allow for read timeouts.
    */
   public JSAFileDownloader(long connectionTimeout, long readTimeout)
   {
      mConnectionTimeout = connectionTimeout;
      mReadTimeout       = readTimeout;
   }
   
   /**
    * Sets the logger.
    *
    * @param logger - the logger to use
    */
   public void setLogger(JSALogger logger)
   {
      mLogger = logger;
   }
   
   /**
    * Sets the read timeout.
    *
    * @param delay - delay in <code>ms</code>
    * @deprecated 
    */
   @Deprecated
   public void setTimeoutDelay(long delay)
   {
      mReadTimeout = delay;
   }
      
   /**
    * Sets the connection timeout.
    *
    * @param timeout - timeout <code>ms</code>
    */
   public void setConnectionTimeout(long timeout)
   {
      mConnectionTimeout = timeout;
   }
   
   /**
    * Sets the read timeout.
    *
    * @param timeout - timeout <code>ms</code>
    */
   public void setReadTimeout(long timeout)
   {
      mReadTimeout = timeout;
   }
   
   /**
    * Sets the event progress granularity.
    *
    * @param granularity - the granularity to use (progress proportion required to hit a new progress event)
    */
   public void setEventProgressGranularity(double granularity)
   {
      mEventProgressGranularity = granularity;
   }
   
   /**
    * Sets the permitted content types. 
    * 
    * @param contentTypes - the content types that are valid for this download
    */
   public void setPermittedContentTypes(String[] contentTypes)
   {
      mPermittedContentTypes = contentTypes;
   }
   
   /**
    * Configure if the file download should use a temp file format while downloading
    * which is renamed to the final file name when the download is complete.
    * 
    * @param usePartFile - use part file before renaming
    */
   public void setUsePartFile(boolean usePartFile)
   {
      mUsePartFile = usePartFile;
   }
   
   /**
    * Sets the buffer size used to transmit between input and output streams.
    * 
    * @param buffer - buffer to set
    */
   public void setBufferSizeBytes(int buffer)
   {
      mBufferSizeBytes = buffer;
   }
   
   /**
    * @return - the current state
    */
   public State getCurrentState()
   {
      return mCurrentState;
   }
   
   /**
    * Stops the download when the next byte is read.
    */
   public void stop()
   {
      // This flag is not reset by download.
      mStop = true;
   }
   
   /**
    * See {@link #download(String, File)}
    * 
    * @deprecated 
    */
   @Deprecated
   public boolean download(String url, String to) throws IOException, InvalidContentTypeException
   {
      return download(url, new File(to));
   }
   
   /**
    * See {@link #download(String, File, OutputStream)}
    * 
    * @deprecated 
    */
   @Deprecated
   public boolean download(String url, String to, OutputStream stream) throws IOException, InvalidContentTypeException
   {
      return download(url, new File(to), stream);
   }
   
   /**
    * See {@link #download(String, File, OutputStream, List)}
    * 
    * @deprecated 
    */
   @Deprecated
   public boolean download(String url, String to, OutputStream stream, List<Header> headers) throws IOException, InvalidContentTypeException
   {
      return download(url, new File(to), stream, headers);
   }
   
   /**
    * See {@link #download(String, File, OutputStream, List)}
    */
   public boolean download(String url, File to) throws IOException, InvalidContentTypeException
   {
      return download(url, to, null);
   }
   
   /**
    * See {@link #download(String, File, OutputStream, List)}
    */
   public boolean download(String url, File to, OutputStream stream) throws IOException, InvalidContentTypeException
   {
      return download(url, to, stream, null);
   }
      

   /**
    * Downloads from the specified <code>url</code> and caches data into the specified
    * file (<code>to</code>). If an <code>OutputStream</code> is specified the downloaded
    * data is appended.
    * 
    * @param url     - the url to download
    * @param to      - the cached file to create/append
    * @param stream  - optional output stream
    * @param headers - headers to append to the request
    * 
    * @return <code>true</code> if the download was complete, <code>false</code> if the download was cancelled
    * 
    * @throws IOException if an error occurs on the network
    */
   public boolean download(String url, File to, OutputStream stream, List<? extends Header> headers)
         throws IOException, InvalidContentTypeException
   {
      return download(url, to, stream, headers, false);
   }
   
   
   /**
    * Download function that allows specifying a url to download from <code>url</code>, and a file to store the
    * downloaded file to <code>to</code>. The downloaded data can also be piped into an <code>OutputStream</code>
    * provided as <code>stream</code>.
    * 
    * @param url       - the url to download data from
    * @param to        - the file to store the downloaded data in
    * @param stream    - an optional output stream for the data downloaded
    * @param headers   - an optional list of headers to add onto the request to the url
    * @param append    - if a data already exists in the specified file, new data will be appended to it
    * 
    * @return <code>true</code> if the download completed, <code>false</code> if it was stopped
    * 
    * @throws IOException          if an IO operation occurs during the download
    */
   public boolean download(String url, File to, OutputStream stream, List<? extends Header> headers, boolean append)
         throws IOException, InvalidContentTypeException
   {
      /*
       * Check parameters.
       */
      if( ( url == null ) ||
          ( to  == null ) )
      {
         throw new IllegalArgumentException("url and to properties must be non-null: " + url + ", " + to);
      }
      
      mCurrentState = State.STARTED;
      
      
      /*
       * Copy listeners.
       */
      Set<Listener> listeners = null;
      
      // Listeners are copied under the same lock the register and unregister methods use.
      // Callbacks in this run therefore go only to the listeners present at the start, and
      // registration may change during the download.
      synchronized (this)
      {
         listeners = new HashSet<Listener>( mListeners );
      }
    
      /*
       * Attempt to download from URL.
       */
      HttpURLConnection connection = null;
      InputStream       inputStream = null;
      // Offsets and lengths are int, so content of 2 GiB or more cannot be represented. Without a
      // range header, an unknown length arrives as -1 from getContentLength.
      int               fromBytes = 0, lengthBytes = 0;
      byte[]            buffer = null;
      
      // This is the next progress threshold that triggers an event. It starts at one step, not at
      // zero.
      double granularity = mEventProgressGranularity;  // event granularity i.e. raise onDownloadProgress() events excluding this amount: 1.0 - 0.0
      float  progress    = 0.0F;                       // proportion of progress
      
      File file = to;
      
      try
      {
         /*
          * Setup the connection with valid timeouts.
          */
         connection = (HttpURLConnection) new URL( url ).openConnection();
         // The timeouts are cast to int, so values above Integer.MAX_VALUE ms lose their upper
         // bits.
         connection.setConnectTimeout( (int) mConnectionTimeout );
         connection.setReadTimeout( (int) mReadTimeout );
         
         /*
          * Use part cache?
          */
         if ( mUsePartFile )
         {
            file = generateTempFile( to );
         }

         /*
          * Append to existing file?
          */
         long beginAtBytes = 0;
         
         // Appending resumes from the current length of the target file, or of the ".part" file
         // when part files are in use. Without append, any existing file is truncated before
         // writing starts.
         if (append)
         {
            if ( file.exists() )
            {
               beginAtBytes = file.length();            
            }
         }
         else if ( file.exists() )
         {
            RandomAccessFile truncate = new RandomAccessFile( file, "rw" );
            
            try
            {
               truncate.setLength( 0 );
            }
            finally
            {
               truncate.close();
            }
         }
         
         /*
          * Initialize connection.
          */
         inputStream = initialiseConnection( connection, url, headers, beginAtBytes );
         
         // Only 200 and 206 are accepted. Any other status is raised as
         // InvalidResponseCodeException, which is then wrapped in an IOException by the catch
         // below.
         int code = connection.getResponseCode();
         
         boolean valid = ( code == HTTP_RESPONSE_CODE_OK );
         
         if (code == HTTP_RESPONSE_CODE_PARTIAL_CONTENT )
         {
            valid = true;
         }
         
         if (!valid)
         {
            throw new InvalidResponseCodeException( code, "invalid response" );
         }
         
         /*
          * Ensure the content types are acceptable.
          */
         String contentType = connection.getContentType();
         
         if( contentType == null )
         {
            contentType = null;
         }
         
         // When permitted types are set, a missing content type is rejected. A type matches if it
         // contains any permitted string, so "text/html; charset=utf-8" matches "text/html".
         if( ( mPermittedContentTypes != null ) &&
             ( ( contentType == null ) ||
                 ( contentTypePermitted( contentType ) == false ) ) )
         {
            throw new InvalidContentTypeException( contentType );
         }
         
         /*
          * Write response headers to output stream. Primarily used for temp storage of
          * headers for use in the background.
          */
         if( stream != null )
         {
            appendResponseHeadersToOutputStream( connection, stream );
         }
         
         /*
          * Content range/length/from bytes.
          */
         String header = connection.getHeaderField( HTTP_RESPONSE_HEADER_CONTENT_RANGE );
         
         ContentRangeResponse rangeResponse = null;
         
         if( header != null )
         {
            rangeResponse = ContentRangeResponse.parse( header );
         }
         
         // A 206 reply without a parsable Content-Range gives no offset to write at, so it is
         // rejected. A 200 reply may omit the header, and writing then starts at zero.
         if( ( code == HTTP_RESPONSE_CODE_PARTIAL_CONTENT ) &&
             ( rangeResponse == null ) )
         {
            throw new IllegalStateException( "range invalid" );
         }
         
         // With a Content-Range the total length comes from the part after the slash, not from the
         // body length. For "bytes 500-999/1000" the length is 1000, while the body holds only 500
         // bytes.
         lengthBytes = ( rangeResponse != null ) ? rangeResponse.mLengthBytes : connection.getContentLength();
         
         // A local file longer than the remote content cannot be resumed.
         if( ( lengthBytes != -1 ) && ( beginAtBytes > lengthBytes ) )
         {
            throw new IllegalStateException( "initial byte: " + beginAtBytes + "greater than content length: " + lengthBytes);
         }

         /*
          * Set the begin byte (if appending to file).
          */
         fromBytes = ( rangeResponse != null ) ? rangeResponse.mFromBytes : 0;
         
         /*
          * Listener start event.
          */
         for( Listener listener : listeners )
         {
            listener.onDownloadStart();
         }
         
         /*
          * Transfer bytes from the input stream.
          */
         buffer = new byte[mBufferSizeBytes];
         
         // mStop is checked only between reads, so a stop takes effect after the current read
         // returns. Nothing here resets mStop, so once stop() has been called, later downloads on
         // this object end before their first read.
         while( !mStop )
         {
            int read = inputStream.read(buffer);
            
            // A -1 read counts as a normal end only when the write offset has reached the total
            // length, or when the length is unknown (-1). Any earlier end of stream is raised as an
            // error.
            if ( ( read == -1 ) &&
                 ( lengthBytes != -1 ) &&
                 ( fromBytes != lengthBytes ) )
            {
               /*
                * If a -1 is returned from the socket but it's not the end of the file
                * throw an exception. ie the connection was stopped.
                */
               throw new FileNotFoundException("input stream incomplete");
            }
            else if( read == -1 )
            {
               // end of input stream.
               break;
            }
            else
            {
               /*
                * Write the bytes to the file.
                */
               boolean success = writeBytesToDisk( file,
                                                   buffer, 
                                                   fromBytes, 
                                                   read );
               
               if( !success )
               {
                  throw new IllegalStateException( "failure to write bytes to disk: " + file );
               }
            }
           
            /*
             * For all downloaded bytes append to output stream. Primarily used for temp storage of
             * the file.
             */
            if( stream != null )
            {
               stream.write( buffer, 0, read );
               stream.flush();
            }
            
            /*
             * calculate progress, if event fire event.
             */
            fromBytes += read;
            
            // Progress is the absolute byte position over the full length. When resuming, it
            // starts near the resumed proportion rather than at zero.
            progress = ( (float) fromBytes ) / ( (float) lengthBytes);
            
            if( progress >= granularity )
            {
               for( Listener listener : listeners )
               {
                  listener.onDownloadProgress( progress );
               }
               
               // Moves the next threshold to the step just above the current progress, so one
               // large read that skips several steps fires a single event. With granularity 0.05
               // and progress 0.37: (int)(0.37 / 0.05) = 7, so the next threshold is 0.05 * 8 =
               // 0.40.
               granularity = mEventProgressGranularity * ( (int) ( progress / mEventProgressGranularity ) + 1 );
            }  
         }
         
         /*
          * Stop event?
          */
         if( mStop )
         {
            mCurrentState = State.STOPPED_ON_REQUEST; 
            
            for( Listener listener : listeners )
            {
               listener.onDownloadStopped( progress );
            }
            
            return false;
         }
         else
         {
            /*
             * Finalised the downloaded file by renaming part file to actual cache name.
             * If the rename fails notify the listeners of the error.
             */
            if( ( mUsePartFile == true ) &&
                ( file != null ) )
            {
               if( !file.renameTo( to ) )
               {
                  IOException exception = new IOException( "unable to rename file: " + file + " to: " + to );
                  
                  for( Listener listener : listeners )
                  {
                     listener.onDownloadError( exception, progress );
                  }
                  
                  return false;
               }
            }
            
            mCurrentState = State.FINISHED;
            
            for( Listener listener : listeners )
            {
               listener.onDownloadComplete();
            }
            
            return true;
         }
      }
      catch( Exception exception )
      {
         mCurrentState = State.STOPPED_ON_EXCEPTION;
         
         for( Listener listener : listeners )
         {
            listener.onDownloadError( exception, 0.0F );  
         }
         
         if( exception instanceof InvalidContentTypeException )
         {
            throw (InvalidContentTypeException) exception;
         }
         else if( exception instanceof IOException )
         {
            throw (IOException) exception;
         }
         else
         {
            throw new IOException( exception );
         }
      }
      finally
      {
         if( inputStream != null )
         {
            try
            {
               inputStream.close();
            }
            catch (Exception e)
            {
               mLogger.e( TAG, "error closing input stream", e );
            }
         }
         
         if( stream != null )
         {
            try
            {
               stream.flush();
            }
            catch (Exception e)
            {
               mLogger.e( TAG, "error flushing output stream", e );
            }
         }
         
         if( stream != null )
         {
            try
            {
               stream.close();
            }
            catch (Exception e)
            {
               mLogger.e( TAG, "error closing output stream", e );
            }
         }
      }
   }
   
   /**
    * This does not apply the timeouts. download opens its own connection instead of calling this
    * method.
    */
   protected HttpURLConnection openConnection(String url)
         throws MalformedURLException, IOException
   {
      return (HttpURLConnection) new URL( url ).openConnection();
   }
   
   
   private void appendResponseHeadersToOutputStream(HttpURLConnection connection, OutputStream stream)
         throws IOException
   {
      StringBuilder builder = new StringBuilder();
      
      // append status line
      final int code = connection.getResponseCode();
      final String msg = connection.getResponseMessage();
      
      // The status line always says HTTP/1.1, whatever protocol was actually used. Header values
      // are written as List.toString(), for example "[text/html]". The status line returned under
      // the null key is written with the key "null".
      builder.append( "HTTP/1.1" ).append( " " ).append( Integer.toString( code ) ).append( " " ).append( msg ).append( "\n" );
      
      // for each field append
      Map<String, List<String>> fields = connection.getHeaderFields();
      
      for( Map.Entry<String, List<String>> entry : fields.entrySet() )
      {
         builder.append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( "\n" );
      }
      
      // close off the string with new line
      builder.append( "\n" );
      
      // The bytes use the platform default charset.
      byte[] bytes = builder.toString().getBytes();
      
      stream.write( bytes, 0, bytes.length );
   }
   
   /**
    * @return - the generated temp file based on the target file
    */
   public File generateTempFile( File file )
   {
      return new File( generateTempFileName( file.getAbsolutePath() ) );
   }
   
   /**
    * @return - the generated temp file name 
    * @deprecated
    */
   @Deprecated
   protected String generateTempFileName( String fileName )
   {
      // The part file sits next to the target with ".part" appended, for example "a.zip" becomes
      // "a.zip.part".
      return fileName + ".part";
   }
   
   private boolean contentTypePermitted( String contentType )
   {
      if( mPermittedContentTypes == null )
      {
         /*
          * No permitted content types, all are allowed by default.
          */
         return true;
      }
      
      for( String permittedContentType : mPermittedContentTypes )
      {
         // This is a substring match, not an exact one. An empty permitted string matches every
         // type.
         if( contentType.contains( permittedContentType ) == true )
         {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Determines if the specified listener is registered.
    * 
    * @param listener - the listener to check for
    * 
    * @return <code>true</code> if the listener is registered, <code> false</code> otherwise
    */
   public synchronized boolean isListenerRegistered( Listener listener )
   {
      return mListeners.contains( listener );
   }

   /**
    * Registers a listener. If the listener is registered, this method returns <code>false</code>
    * 
    * @param listener - the listener to register
    * 
    * @return true if the listener was not already registered & has been registered
    */
   public synchronized boolean registerListener( Listener listener )
   {
      return mListeners.add( listener );
   }
   
   /**
    * Unregisters a listener. If the listener was not registered <code>false</code> will be returned. 
    * 
    * @param listener - the listener to unregister
    * 
    * @return true - if the listener has been removed from registered listeners.
    */
   public synchronized boolean unregisterListener( Listener listener )
   {
      return mListeners.remove( listener );
   }
   
   /**
    * Sets up an HTTP connection and returns the input stream, offset from <code>startBytes</code>. 
    * 
    * @param connection - the connection to setup
    * @param url        - the url to open
    * @param headers    - the headers to append to the request
    * @param startBytes - the initial offset bytes
    * 
    * @return the input stream
    * 
    * @throws InvalidClientProtocolException - the headers specified are invalid
    * @throws IOException                    - an IO error has occurred
    */
   protected InputStream initialiseConnection(HttpURLConnection connection, String url, List<? extends Header> headers, long startBytes)
         throws InvalidClientProtocolException, IOException
   {
      if( headers != null )
      {
         for ( Header header : headers )
         {
            connection.setRequestProperty(header.getName(), header.getValue());
         }
      }
      
      // A Range header is sent only for a non-zero start, so a fresh download is a plain request.
      if( startBytes != 0 )
      {
         connection.setRequestProperty(HTTP_REQUEST_HEADER_RANGE, "bytes=" + startBytes + "-");
      }
      
      // A Connection: close header is set after the caller's headers, so it replaces any
      // Connection value they supplied.
      connection.setRequestProperty(HTTP_REQUEST_HEADER_CONNECTION, "close");
      
      return connection.getInputStream();
   }
   
   /**
    * Writes data to disk handling invalid file cache states, i.e. appending to a file cache
    * which has a smaller length.
    * 
    * @param file  - the file to write to
    * @param bytes - the bytes to write to the file
    * @param start - the offset in the file to write at
    * @param count - the number of bytes to write
    * 
    * @return <code>true</code> if the bytes were written, <code>false</code> if the offset is past the end of the file
    */
   private static boolean writeBytesToDisk( File file, byte[] bytes, int start, int count )
         throws IOException
   {
      /*
       * Check parameters and ensure that the file can be written.
       */
      if( bytes == null )
      {
         throw new IllegalArgumentException( "bytes invalid" );
      }
      else if( start < 0 )
      {
         throw new IllegalArgumentException( "invalid offset: " + start );
      }
      else if( count < 0 )
      {
         throw new IllegalArgumentException( "invalid count: " + count );
      }
      else if( !file.exists() && ( start != 0 ) )
      {
         return false;
      }
      else if( start > file.length() )
      {
         return false;
      }
      
      /*
       * Write the bytes at the given offset.
       */
      RandomAccessFile stream = new RandomAccessFile( file, "rw" );
      
      try
      {
         stream.seek( start );
         stream.write( bytes, 0, count );
      }
      finally
      {
         stream.close();
      }
      
      return true;
   }
   
   /**
    * Downloader state.
    */
   public enum State
   {
      NOT_STARTED,
      STARTED,
      FINISHED,
      STOPPED_ON_REQUEST,
      STOPPED_ON_EXCEPTION
   }
   
   /**
    * File downloader listener.
    */
   public interface Listener
   {
      /**
       * Invoked when the download process is started.
       */
      void onDownloadStart();
      
      /**
       * Invoked when the download process is progressed.
       *
       * @param progress - progress of the download process 0.0 - 1.0
       */
      void onDownloadProgress( float progress );
      
      /**
       * Invoked when the download process completes successfully.
       */
      void onDownloadComplete();
      
      /**
       * Invoked when an error occurs during the file download process.
       *
       * @param exception - the exception that occurred
       * @param progress - the progress of the download process when the error occurred
       */
      void onDownloadError( Exception exception, float progress ); 
      
      /**
       * Invoked when the download process is stopped.
       * 
       * @param progress - the progress of the download process when stop was called
       */
      void onDownloadStopped( float progress );
   }
   
   /**
    * HTTP header interface.
    */
   public interface Header
   {
      String getName();
      String getValue();
   }
   
   /**
    * HTTP header class.
    */
   public static class BasicHeader implements Header
   {
      private final String mName, mValue;
      
      public BasicHeader(String name, String value)
      {
         mName = name;
         mValue = value;
      }

      public String getName()
      {
         return mName;
      }

      public String getValue()
      {
         return mValue;
      }
      
      public String toString()
      {
         return "Header [" + mName + " : " + mValue + "]";
      }
   }
   
   /**
    * Exception thrown when the content type is invalid.
    */
   public static final class InvalidContentTypeException extends Exception
   {
      private static final long serialVersionUID = 696814324888478685L;

      private String mContentType;
      
      private InvalidContentTypeException(String contentType, String message)
      {
         super( message );
         mContentType = contentType;
      }
         
      private InvalidContentTypeException(String contentType)
      {
         super( "invalid content type: " + contentType );
         mContentType = contentType;
      }
      
      public String getContentType()
      {
         return mContentType;
      }
   }

   public static class InvalidClientProtocolException extends Exception
   {
      private static final long serialVersionUID = 1313139484597342991L;
      
      
      private String mMessage;
      
      private Throwable mThrowable;
      
      public InvalidClientProtocolException(String message)
      {
         super(message);
      }
      
      public InvalidClientProtocolException(String message, Throwable throwable)
      {
         super(message, throwable);
      }
      
      public InvalidClientProtocolException(Throwable throwable)
      {
         super(throwable);
      }
      
      /**
       * mMessage and mThrowable are never assigned, so these getters return null regardless of the
       * constructor used.
       */
      public String getMessage()
      {
         return mMessage;
      }
      
      public Throwable getThrowable()
      {
         return mThrowable;
      }
   }
   
   public static class InvalidResponseCodeException extends Exception
   {
      private static final long serialVersionUID = -5580179618184161632L;
      
      private final int mStatusCode;
      
      private String message;
      
      /**
       * The message is kept in its own field, and getMessage returns it. The superclass message
       * stays unset.
       */
      public InvalidResponseCodeException( int statusCode, String message )
      {
         mStatusCode = statusCode;
         this.message = message;
      }
      
      public int getStatusCode()
      {
         return mStatusCode;
      }
      
      @Override
      public String getMessage()
      {
         return message;
      }
   }
   
   public static class ContentRangeResponse
   {
      /**
       * mToBytes is the inclusive last byte of the range and is not read by the downloader.
       */
      public final int mFromBytes, mToBytes, mLengthBytes;
      
      public ContentRangeResponse(int from, int to, int length)
      {
         mFromBytes = from;
         mToBytes = to;
         mLengthBytes = length;
      }
      
      public static ContentRangeResponse parse(String header)
      {
         Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(header);
         
         if( matcher.matches() )
         {
            int from = Integer.parseInt( matcher.group( 1 ) );
            int to   = Integer.parseInt( matcher.group( 2 ) );
            int len  = Integer.parseInt( matcher.group( 3 ) );
            
            return new ContentRangeResponse( from, to, len );
         }
         else
         {
            throw new IllegalArgumentException();
         }
      }
   }
}
