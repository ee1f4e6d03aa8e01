/*
 * Keeps the current user's profile in a volatile field that refreshMyProfile fills on
 * MainApplication's executor, so other threads see the latest value, or null before the first
 * success. Pictures live under files/profiles/<number in E.164 without plus>/ and are named avatar
 * or image. isFileExist checks that folder, and downloadProfilesBucketFromAmazon writes into it
 * and then broadcasts the file's Uri to this app's own package.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.FileWorker.FileDownloadWorker;
import com.zalrebex.project.core.FileWorker.FileWorkerOption;
import com.zalrebex.project.core.FileWorker.FileWorkerUser;
import com.zalrebex.project.core.FileWorker.ZFileWorkerManager;
import com.zalrebex.project.core.model.ZangiProfile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.io.File;
import java.io.IOException;

/** The profiles: mine, as the server keeps it, and the pictures, downloaded through ZFileWorkerManager. */
public class ZangiProfileServiceImpl {
    private static final String TAG = ZangiProfileServiceImpl.class.getSimpleName();
    private static final String AVATAR = "avatar";

    private volatile ZangiProfile myProfile;

    public ZangiProfile getMyProfile() {
        return myProfile;
    }

    /** Reads my profile from the server, then fetches its avatar if it is not here yet. */
    public void refreshMyProfile() {
        String number = ZangiEngineUtils.getCurrentRegisteredUserId("");
        // With nobody registered there is no number to ask the server about, so no request is
        // made.
        if (number.isEmpty()) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            try {
                ServiceResult<ZangiProfile> result = HTTPServices.INSTANCE.getApi()
                        .profile(ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)).execute().body();
                // A missing body or a refused answer leaves the previous profile in place.
                if (result == null || !result.isOk()) {
                    return;
                }
                ZangiProfile profile = result.getBody();
                myProfile = profile;
                // The avatar is fetched only when the profile names a picture and no avatar file
                // is on disk yet, so an existing file is left as it is.
                if (profile.getImg() != null && !profile.getImg().isEmpty() && !isFileExist(number, true)) {
                    downloadProfilesBucketFromAmazon(profile, number, AVATAR);
                }
            } catch (IOException e) {
                Log.e(TAG, "my profile: " + e);
            }
        });
    }

    private File getProfileDir(String number) {
        String user = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        // For example, number 0912345 with zip 374 gives the folder profiles/374912345.
        return new File(new File(MainApplication.getMainContext().getFilesDir(), "profiles"), String.valueOf(user));
    }

    public String getProfileAvatarDir(String number) {
        return new File(getProfileDir(number), AVATAR).getPath();
    }

    /** Whether the profile's avatar (or, for false, its full picture) is on this device. */
    public boolean isFileExist(String number, boolean isAvatar) {
        return new File(getProfileDir(number), isAvatar ? AVATAR : "image").exists();
    }

    /**
     * Downloads the profile's picture into the number's bucket file, then tells the app with
     * PROFILE_PICTURE_INTENT (the number without its plus, and the file).
     */
    public void downloadProfilesBucketFromAmazon(ZangiProfile profile, String number, String bucket) {
        File file = new File(getProfileDir(number), bucket);
        // The number's folder may not exist on a first download, so it is created before the
        // worker writes into it.
        file.getParentFile().mkdirs();
        FileDownloadWorker worker = new FileDownloadWorker(new FileWorkerUser(file.getPath()), new FileWorkerOption(), profile.getImg(), file, () -> {
            Context context = MainApplication.getMainContext();
            // setPackage limits the broadcast to this app's own receivers.
            Intent intent = new Intent("com.zalrebex.project.PROFILE_PICTURE_INTENT").setPackage(context.getPackageName());
            intent.putExtra("com.zalrebex.project.PROFILE_PICTURE_USER_NUMBER", ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false));
            intent.putExtra("com.zalrebex.project.PROFILE_PICTURE_URI", Uri.fromFile(file));
            context.sendBroadcast(intent);
        });
        // The synchronous worker runs on MainApplication's executor, so this method returns
        // without waiting for the download.
        MainApplication.Companion.getMainExecutor().execute(() -> ZFileWorkerManager.INSTANCE.startFileWorkerSync(worker));
    }

    public static String setNameByProfile(ZangiProfile profile, String defaultName) {
        // Null parts become empty and the result is trimmed. First name "Ann" with no last name
        // gives "Ann", and with both null the default name is returned.
        String name = ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " " + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
        return name.isEmpty() ? defaultName : name;
    }
}
