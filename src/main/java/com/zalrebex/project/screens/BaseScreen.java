package com.zalrebex.project.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiSignalingService;
import com.zalrebex.project.core.services.impl.ZangiStorageService;
import com.zalrebex.project.utils.AlertDialogUtils;

/** The base of the app's screens (fragments). */
public class BaseScreen extends Fragment {

    public enum SCREEN_TYPE {
        MORE_T,
        BALANCE_TRANSFER
    }

    /** The text sizes offered, in the order of R.array.font_scale_sizes. */
    private static final float[] FONT_SCALES = {0.85f, 1f, 1.15f, 1.3f};
    private static final String FONT_SCALE_SIZE = "FONT_SCALE_SIZE";

    private static final ScreenService screenService = new ScreenService();
    private static final ZangiSignalingService signalingService = new ZangiSignalingService();

    private String screenId;
    private SCREEN_TYPE screenType;

    public static ZangiConfigurationService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    public static ZangiStorageService getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public ScreenService getScreenService() {
        return screenService;
    }

    public ZangiSignalingService getSignalingService() {
        return signalingService;
    }

    public ZangiProfileServiceImpl getZangiProfileService() {
        return ZangiEngine.getInstance().getZangiProfileService();
    }

    public static void showCustomToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showInfoMessage(int resId) {
        showCustomToast(getContext(), resId);
    }

    public void showAlertWithMessage(int resId) {
        AlertDialogUtils.showAlertWithMessage(getContext(), resId, true);
    }

    public boolean isOnline() {
        return ZangiEngine.getInstance().getNetworkService().isOnline();
    }

    public void showKeyPad(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyPad(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Opens the conversation with the given jid in its own screen. */
    public void startConversation(String key) {
        Intent intent = new Intent(MainApplication.getMainContext(), EmptyActivity.class);
        intent.putExtra("com.zalrebex.project.c_jid", key);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getMainContext().startActivity(intent);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public void setScreenType(SCREEN_TYPE screenType) {
        this.screenType = screenType;
    }

    public SCREEN_TYPE getScreenType() {
        return screenType;
    }

    /** Nothing to turn back on: this build has no share target of its own. */
    public void enableMyAppForShare(Activity activity) {
    }

    /**
     * Lets the user pick the text size. It is stored as FONT_SCALE_SIZE, which the activities apply
     * through SystemServiceManager.setLocale; the screen is recreated to show it.
     */
    public void showFontAlertDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        float current = getConfigurationService().getFloat(FONT_SCALE_SIZE, 1f);
        int checked = 1;
        for (int i = 0; i < FONT_SCALES.length; i++) {
            if (FONT_SCALES[i] == current) {
                checked = i;
            }
        }
        AlertDialog dialog = AlertDialogUtils.getAlertDialog(activity)
                .setTitle(R.string.font_scale_size_alert_title)
                .setSingleChoiceItems(R.array.font_scale_sizes, checked, (d, which) -> {
                    getConfigurationService().putFloat(FONT_SCALE_SIZE, FONT_SCALES[which], true);
                    d.dismiss();
                    activity.recreate();
                })
                .create();
        dialog.show();
        AlertDialogUtils.setCurrentDialog(dialog);
    }
}
