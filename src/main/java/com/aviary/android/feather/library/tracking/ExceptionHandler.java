package com.aviary.android.feather.library.tracking;

import android.util.Log;

/**
 * Handler that only logs the throwable and never rethrows it, so an uncaught exception routed here
 * goes no further than the log.
 */
final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public void uncaughtException( Thread t, Throwable e ) {
        try {
            if ( Constants.IS_LOGGABLE ) Log.e( "Localytics-sdk", "Localytics library threw an uncaught exception", e );
            /*
             * Bad to catch Runtime exception, but after all, we are in the handler now.
             */
        } catch ( Exception anyException ) {
            // Catching here keeps a failure inside the logging call from escaping the handler
            // itself.
            if ( Constants.IS_LOGGABLE ) Log.e( "Localytics-sdk", "Exception handler threw an exception", anyException );
        }
    }
}
