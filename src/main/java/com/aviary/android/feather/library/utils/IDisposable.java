/*
 * Declares one no-argument dispose method for implementing classes to provide.
 */
package com.aviary.android.feather.library.utils;

public interface IDisposable {
    public void dispose();
}
