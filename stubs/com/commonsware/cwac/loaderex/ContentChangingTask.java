// Stands in for ContentChangingTask of CommonsWare's cwac-loaderex (not served): a write run on a
// background thread, after which the loader is told its content changed and reloads.
package com.commonsware.cwac.loaderex;

import android.os.AsyncTask;

import android.content.Loader;

public abstract class ContentChangingTask extends AsyncTask<Object, Void, Void> {
    private final Loader<?> loader;

    public ContentChangingTask(Loader<?> loader) {
        this.loader = loader;
    }

    @Override
    protected void onPostExecute(Void result) {
        loader.onContentChanged();
    }
}
