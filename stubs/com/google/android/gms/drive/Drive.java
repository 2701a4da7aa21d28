// Stand-in for Google Drive's entry point (play-services-drive, not served at any version). The
// Drive is a folder tree on this machine's external storage, in "GoogleDrive", outside the app's
// own data, so it outlives a lost database.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;

import java.io.File;

public final class Drive {
    /** A real Api, named for Drive; the stand-in GoogleApiClient builds no client from it. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.zza<Api.zzb, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.zzb zza(Context context, Looper looper, zzf settings,
                        Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return null;
                }
            }, new Api.zzc<Api.zzb>());
    public static final Scope SCOPE_FILE = new Scope(Scopes.DRIVE_FILE);
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    /** The Drive's root folder, made when missing. */
    static File root() {
        File root = new File(Environment.getExternalStorageDirectory(), "GoogleDrive");
        root.mkdirs();
        return root;
    }

    static Status success() {
        return new Status(CommonStatusCodes.SUCCESS);
    }

    static Status failure(String message) {
        return new Status(CommonStatusCodes.ERROR, message);
    }
}
