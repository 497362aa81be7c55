package com.massijoyeria.tvpublicidad;

import android.content.Context;
import android.net.Uri;

/** Names the downloaded update under the app's own authority. */
public final class ApkFileProvider {
    /** The update's file name in the app's cache folder. */
    public static final String FILE_NAME = "update.apk";

    public static Uri getUpdateUri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates").appendPath(FILE_NAME).build();
    }
}
