/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each step as
 * local broadcasts. onHandleIntent reads the source URI, destination path and options from the
 * intent. download then resolves the target file, holds a Wi-Fi lock, opens the connection through
 * NetworkUtils and streams into the file while a ProgressBroadcaster reports progress. Each
 * broadcast copies the extras of the intent that caused it. Cancel intents are handled on the main
 * thread in onStartCommand, which matches them against the sourceUri and timestamp fields the
 * worker sets and raises volatile cancelled flags that the worker and listener read.
 */
package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * These action and extra keys form the intent protocol for callers; the BROADCAST_ actions go
     * out with the default category through LocalBroadcastManager, so only receivers in this
     * process see them.
     */
    public final static String ACTION_CANCEL = "os.useful.radio.manele.romania.FileDownloader.action.CANCEL";
    public final static String EXTRA_ACCEPT_HEADER = "os.useful.radio.manele.romania.extra.ACCEPT_HEADER";
    public final static String EXTRA_ERROR_MESSAGE = "os.useful.radio.manele.romania.extra.ERROR_MESSAGE";
    public final static String EXTRA_FROM_URI = "os.useful.radio.manele.romania.extra.FROM_URI";
    public final static String EXTRA_OVERWRITE = "os.useful.radio.manele.romania.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "os.useful.radio.manele.romania.extra.PROGRESS_BYTES";
    public final static String EXTRA_TIMESTAMP = "os.useful.radio.manele.romania.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "os.useful.radio.manele.romania.extra.TO_PATH";
    public final static String EXTRA_TOTAL_BYTES = "os.useful.radio.manele.romania.extra.TOTAL_BYTES";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "os.useful.radio.manele.romania.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String BROADCAST_CANCELLED = "os.useful.radio.manele.romania.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADED = "os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING = "os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_ERROR = "os.useful.radio.manele.romania.FileDownloader.broadcast.ERROR";
    public final static String BROADCAST_PROGRESS = "os.useful.radio.manele.romania.FileDownloader.broadcast.PROGRESS";
    /**
     * Set in onCreate and used by every broadcast helper, so no helper may run before the service
     * is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    volatile ProgressBroadcaster listener;

    /**
     * Raised by a matching cancel request or by onDestroy; onHandleIntent checks it after download
     * returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Describe the running download so a cancel request arriving on another thread can be matched
     * against it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        // Names the worker thread that IntentService creates.
        super( "FileDownloader" );
    }

    /**
     * Returns the file written, or an existing file left untouched when overwrite is false.
     * Returns null when either path is missing, or when an IOException occurred, after an error
     * broadcast.
     */
    private File download( String fromUri, String toPath, String acceptHeader, Collection< String > unacceptableMimeTypes, boolean overwrite, Intent parentIntent )
    {
        if( fromUri == null || toPath == null ) {
            return( null );
        }

        File destFile = new File( toPath );

        // A directory destination gets a file name guessed from the URL, so a URL whose path ends
        // in song.mp3 saved into a Music directory becomes Music/song.mp3. The
        // IllegalArgumentException for no name is not an IOException, so it is not caught here.
        if( destFile.isDirectory() )
        {
            String fileName = URLUtil.guessFileName( fromUri, null, null );
            if( fileName == null ) {
                throw( new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) ) );
            }
            destFile = new File( destFile, fileName );
        }

        if( !overwrite && destFile.exists() ) {
            return( destFile );
        }

        WifiManager wm = ( ( WifiManager )getApplicationContext().getSystemService( Context.WIFI_SERVICE ) );
        // Keeps Wi-Fi awake for the transfer; the finally block releases it only if it is held,
        // which also covers an acquire that threw.
        WifiManager.WifiLock wLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader" );
        try
        {
            if( wLock != null ) {
                // Without reference counting, the single release undoes the acquire.
                wLock.setReferenceCounted( false );
                try {
                    wLock.acquire();
                }
                catch( UnsupportedOperationException ex ) {
                    // Ignore it and continue without the lock
                    ex.printStackTrace();
                }
            }

            final String internalDestFile = destFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction( BROADCAST_DOWNLOADING );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            if( parentIntent != null ) {
                // Caller extras go in first, so the URI and absolute path put next replace caller
                // values under the same keys; a directory TO_PATH becomes the full file path.
                intent.putExtras( parentIntent.getExtras() );
            }
            intent.putExtra( EXTRA_FROM_URI, fromUri );
            intent.putExtra( EXTRA_TO_PATH, internalDestFile );
            broadcastManager.sendBroadcast( intent );

            // A fresh listener per download; onStartCommand and onDestroy reach it through the
            // field to stop progress reports.
            listener = new ProgressBroadcaster( fromUri, new Intent( parentIntent ) );
            if( fromUri == null ) {
                throw( new IllegalArgumentException( "spec cannot be null" ) );
            }
            HttpURLConnection connection = NetworkUtils.openConnection( fromUri, acceptHeader, null, 30000, 60000 );
            if( connection != null ) {
                // A rejected content type stops the download before any bytes are saved. The
                // FileNotFoundException is an IOException, so it is caught below and broadcast as
                // an error with that message.
                if( unacceptableMimeTypes != null && NetworkUtils.hasContentType( connection, unacceptableMimeTypes ) ) {
                    connection.disconnect();
                    throw( new FileNotFoundException( "Unacceptable content-type." ) );
                }
                NetworkUtils.saveToFile( connection, destFile, listener );
            }
        }
        catch( IOException ex )
        {
            // Network and file failures end here: the message is broadcast and null is returned,
            // so no downloaded broadcast follows.
            ex.printStackTrace();
            broadcastError( fromUri, ex.getMessage(), parentIntent );
            destFile = null;
        }
        finally
        {
            if( ( wLock != null ) && wLock.isHeld() ) {
                wLock.release();
            }
        }

        return( destFile );
    }

    private void broadcastCancelled( String fromUri, Intent parentIntent )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_CANCELLED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        if( parentIntent != null ) {
            intent.putExtras( parentIntent.getExtras() );
        }
        intent.putExtra( EXTRA_FROM_URI, fromUri );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastError( String fromUri, String errorMessage, Intent parentIntent )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        if( parentIntent != null ) {
            intent.putExtras( parentIntent.getExtras() );
        }
        intent.putExtra( EXTRA_FROM_URI, fromUri );
        intent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent on each progress callback with the listener's total, which stays 0 until setTotalBytes
     * is called.
     */
    private void broadcastProgress( String fromUri, long progressBytes, long totalBytes, Intent parentIntent )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PROGRESS );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        if( parentIntent != null ) {
            intent.putExtras( parentIntent.getExtras() );
        }
        intent.putExtra( EXTRA_FROM_URI, fromUri );
        intent.putExtra( EXTRA_PROGRESS_BYTES, progressBytes );
        intent.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
        broadcastManager.sendBroadcast( intent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched here, before onStartCommand or onHandleIntent can run and send broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Stops a running download from reporting progress when the service is destroyed.
        cancelled = true;

        if( listener != null ) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Cancel intents reach the queue because onStartCommand passes them on, but they were
        // already acted on there.
        if( ACTION_CANCEL.equals( intent.getAction() ) ) {
            return;
        }
        sourceUri = intent.getStringExtra( EXTRA_FROM_URI );
        // A missing timestamp is 0, which turns off the ordering check in onStartCommand.
        timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
        String destUri = intent.getStringExtra( EXTRA_TO_PATH );
        String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
        ArrayList< String > unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
        // Overwrite defaults to true, so an existing file is replaced unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

        if( sourceUri != null && destUri != null )
        {
            File file = download( sourceUri, destUri, acceptHeader, unacceptableMimeTypes, overwrite, intent );

            // Cancellation wins over a returned file, so a download stopped midway is reported as
            // cancelled rather than downloaded.
            if( cancelled ) {
                broadcastCancelled( sourceUri, intent );
            }
            else if( file != null )
            {
                final String fromUri = sourceUri;
                final String internalDestFile = file.getAbsolutePath();

                Intent newIntent = new Intent();
                newIntent.setAction( BROADCAST_DOWNLOADED );
                newIntent.addCategory( Intent.CATEGORY_DEFAULT );
                if( intent != null ) {
                    newIntent.putExtras( intent.getExtras() );
                }
                newIntent.putExtra( EXTRA_FROM_URI, fromUri );
                newIntent.putExtra( EXTRA_TO_PATH, internalDestFile );
                broadcastManager.sendBroadcast( newIntent );
            }
        }
        else {
            // Reached when the source URI or the destination path extra is missing; sourceUri may
            // be null in this broadcast.
            broadcastError( sourceUri, getString( R.string.error_invalid_parameters ), intent );
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null ) {
            final String action = intent.getAction();
            if( action != null && action.equals( ACTION_CANCEL ) ) {
                final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                final long cancelTimestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
                boolean isTimestampGood = true;
                // A cancel older than the current download is ignored: cancel timestamp 100
                // against a download stamped 150 gives false, and a 0 on either side skips the
                // check.
                if( cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp ) {
                    isTimestampGood = false;
                }
                // A cancel without a URI stops whatever is running. One with a URI must equal
                // sourceUri and pass the timestamp check, and an empty URI matches nothing.
                if( fromUri == null || ( fromUri.length() > 0 && fromUri.equals( sourceUri ) && isTimestampGood ) ) {
                    cancelled = true;

                    if( listener != null ) {
                        listener.cancelled = true;
                    }

                    broadcastCancelled( sourceUri, intent );
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to the base class, so it is queued (onHandleIntent skips it)
        // and the service stops once its queue is done.
        return( super.onStartCommand( intent, flags, startId ) );
    }

    /**
     * Turns NetworkUtils download callbacks into progress broadcasts and carries the per-download
     * cancel flag.
     */
    final class ProgressBroadcaster implements NetworkUtils.DownloadListener
    {
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressBroadcaster( String fromUri, Intent originalIntent )
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total when that is larger: a total of 100,000,000 bytes
            // gives 5,000,000, and an unknown total of 0 gives 2,097,152.
            return( Math.max( ( int )( totalBytes * 0.05 ), 1024 * 1024 * 2 ) );
        }

        @Override
        public final boolean onProgress( long progressBytes )
        {
            // Broadcasts stop once cancelled, and the flag is returned so the caller sees the
            // cancellation.
            if( !cancelled ) {
                broadcastProgress( fromUri, progressBytes, totalBytes, originalIntent );
            }

            return( cancelled );
        }

        @Override
        public final void setTotalBytes( long totalBytes ) {
            // Used both in the progress broadcasts and in the buffer size computed above.
            this.totalBytes = totalBytes;
        }
    }
}
