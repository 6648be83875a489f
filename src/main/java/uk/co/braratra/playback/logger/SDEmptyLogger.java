/*
 * A logger whose every method does nothing, so code can be handed a non-null logger that discards
 * all output; one shared instance is created lazily and reused.
 */
package uk.co.braratra.playback.logger;

/**
 * Empty implementation of logger
 */
public final class SDEmptyLogger implements SDLogger {
    
    /**
     * Created on the first call to instance() and kept for the life of the class.
     */
    private static SDEmptyLogger sEmptyLogger;
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances; later calls return
     * the same object.
     */
    public synchronized static SDEmptyLogger instance() {
        
        if (null == sEmptyLogger) {
            sEmptyLogger = new SDEmptyLogger();
        }
        
        return sEmptyLogger;
    }
    
    /**
     * Each overload ignores its tag, message and throwable.
     */
    @Override
    public void d(String tag, String message, Throwable e) {
    }
    
    @Override
    public void d(String tag, String message) {
    }
    
    @Override
    public void e(String tag, String message, Throwable e) {
    }
    
    @Override
    public void e(String tag, String message) {
    }
    
    @Override
    public void i(String tag, String message, Throwable e) {
    }
    
    @Override
    public void i(String tag, String message) {
    }
    
    @Override
    public void v(String tag, String message, Throwable e) {
    }
    
    @Override
    public void v(String tag, String message) {
    }
    
    @Override
    public void w(String tag, String message, Throwable e) {
    }
    
    @Override
    public void w(String tag, String message) {
    }
    
    @Override
    public void wtf(String tag, String message, Throwable e) {
    }
    
    @Override
    public void wtf(String tag, String message) {
    }
    
}
