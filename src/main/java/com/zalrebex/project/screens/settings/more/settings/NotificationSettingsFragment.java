/*
 * Builds a notification settings screen whose switches read their first states from the storage
 * service and write each change back through SoundVibrateHelperUtils.setSettings under string
 * keys. Each toggle option has a row click listener that flips its switch, plus a switch change
 * listener that stores the value. The message, group and call sound and vibrate switches and quick
 * chat also set a "changed" flag in the NOTIFICATION shared preferences. Three sound-type rows
 * open single-choice dialogs that store one boolean each for call, message and group, where true
 * means phone_default_text and false means titel_zangi. The join notification option also sends
 * its value to the server, and a reset row restores fixed defaults after the user confirms.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.items.MultiStringListItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProtectedAppHandler;
import com.zalrebex.project.utils.ProtectedAppHandlerKt;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Calls getStorageService and getConfigurationService, which come through BaseScreen, for the
 * stored values and configured defaults that seed the switches.
 */
public class NotificationSettingsFragment extends BaseScreen {

    /**
     * Log tag, used only when the join-settings request throws.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    private SwitchCompat showPreviewsCheckBox;
    private SwitchCompat chatInappSoundCheckBox;
    private SwitchCompat messageInappSoundCheckBox;
    private SwitchCompat messageInappVibrateCheckBox;
    private TextView choosenMessageSoundText;
    private SwitchCompat groupInappSoundCheckBox;
    private SwitchCompat groupInappVibrateCheckBox;
    private TextView choosenGroupSoundText;
    private SwitchCompat callInappSoundCheckBox;
    private SwitchCompat callInappVibrateCheckBox;
    private TextView choosenCallSoundText;
    private SwitchCompat showQuickChatCheckBox;
    private SwitchCompat joinNotifyCheckBox;
    /**
     * Cached sound source for each kind: true shows phone_default_text and false shows
     * titel_zangi. Call starts true and the other two start false, but onCreateView overwrites all
     * three from storage through the check methods before any sound-type dialog can open.
     */
    private boolean isActiveCallRingType = true;
    private boolean isActiveMessageRingType;
    private boolean isActiveGroupRingType;
    private boolean dontAskChecked = false;

    /**
     * Copied from Constants.IS_NOTIFY_WHO_JOINS when the fragment is constructed. When it is
     * false, the join row is hidden and neither its click listener nor its switch listener is
     * attached.
     */
    private boolean isNotifyJoins = Constants.IS_NOTIFY_WHO_JOINS;

    /**
     * Loads the call sound type through SoundVibrateHelperUtils.getSettings, defaulting to true,
     * and labels the row. The call dialog preselects from the same key, so the label and the
     * preselected entry agree.
     */
    private void checkCallRingType() {
        isActiveCallRingType = SoundVibrateHelperUtils.getSettings("com.zalrebex.project.CALL_SOUND_TYPE", true);
        if (isActiveCallRingType) {
            choosenCallSoundText.setText(getString(R.string.phone_default_text));
        } else
            choosenCallSoundText.setText(getString(R.string.titel_zangi));
    }

    /**
     * Same pattern for the group key, but it reads through the storage service's
     * getBooleanSetting. It also defaults to true, so with nothing stored the row shows
     * phone_default_text.
     */
    private void checkGroupRingType() {
        isActiveGroupRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.zalrebex.project.GROUP_SOUND_TYPE", true);
        if (isActiveGroupRingType) {
            choosenGroupSoundText.setText(getString(R.string.phone_default_text));
        } else
            choosenGroupSoundText.setText(getString(R.string.titel_zangi));
    }

    /**
     * Message counterpart of checkGroupRingType. It reads the MESSAGE_SOUND_TYPE key with the same
     * default of true.
     */
    private void checkMessageRingType() {
        isActiveMessageRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.zalrebex.project.MESSAGE_SOUND_TYPE", true);
        if (isActiveMessageRingType) {
            choosenMessageSoundText.setText(getString(R.string.phone_default_text));
        } else
            choosenMessageSoundText.setText(getString(R.string.titel_zangi));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);

        RelativeLayout show_preview_layout = (RelativeLayout) view.findViewById(R.id.show_preview_layout);

        show_preview_layout.setOnClickListener(showPreviewClickListener);

        showPreviewsCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // Each switch is given its stored state before its listener is attached, so these first
        // setChecked calls store nothing and set no change flags.
        showPreviewsCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.SHOW_PREVIEW", true));
        showPreviewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.SHOW_PREVIEW", String.valueOf(isChecked));
                // Turning previews off also turns quick chat off. If quick chat was on,
                // setChecked(false) fires its listener, which marks the message change flag and
                // stores false. The setSettings that follows then stores false again, and it does
                // so even when quick chat was already off.
                if (!isChecked) {
                    showQuickChatCheckBox.setChecked(isChecked);
                    SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                }
            }
        });

        RelativeLayout message_inapp_sound_layout = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);

        message_inapp_sound_layout.setOnClickListener(messageInAppSoundClickListener);

        chatInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);

        // Unlike the message, group and call sound switches, this listener sets no change flag in
        // the NOTIFICATION preferences; it only stores CHAT_SOUND.
        chatInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.CHAT_SOUND", true));
        chatInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CHAT_SOUND", String.valueOf(isChecked));

            }
        });

        RelativeLayout chat_in_app_sounds = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);

        chat_in_app_sounds.setOnClickListener(chatInAppSoundClickListener);

        messageInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.MESSAGE_SOUND", true));
        messageInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The message change flag is set before the new value is stored. Both happen on
                // every flip, including flips caused by row clicks or by reset calling setChecked.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout message_inapp_vibrate_layout = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        message_inapp_vibrate_layout.setOnClickListener(messageInAppVibrateClickListener);

        messageInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageInappVibrateCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.MESSAGE_VIBRATE", true));
        messageInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sound and vibrate share one message flag, so changing either marks
                // SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout message_sound_layout = (RelativeLayout) view.findViewById(R.id.message_sound_layout);

        message_sound_layout.setOnClickListener(messageSoundClickListener);
        choosenMessageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);

        RelativeLayout group_inapp_sound_layout = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);

        group_inapp_sound_layout.setOnClickListener(groupInAppSoundClickListener);

        groupInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.GROUP_SOUND", true));
        groupInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Group switches mark the group flag, and both sound and vibrate share it.
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout group_inapp_vibrate_layout = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        group_inapp_vibrate_layout.setOnClickListener(groupInAppVibrateClickListener);

        groupInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupInappVibrateCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.GROUP_VIBRATE", true));
        groupInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout group_sound_layout = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        group_sound_layout.setOnClickListener(groupSoundClickListener);
        choosenGroupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);

        RelativeLayout call_inapp_sound_layout = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);

        call_inapp_sound_layout.setOnClickListener(callInAppSoundClickListener);

        callInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        callInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.CALL_SOUND", true));
        callInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Call sound and vibrate both mark the call flag described on
                // saveCallInAppSoundAndVibrateChange before storing their own key.
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout call_inapp_vibrate_layout = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        call_inapp_vibrate_layout.setOnClickListener(callInAppVibrateClickListener);

        callInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callInappVibrateCheckBox.setChecked(getStorageService().getBooleanSetting("com.zalrebex.project.CALL_VIBRATE", true));
        callInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout call_sound_layout = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        call_sound_layout.setOnClickListener(callSoundClickListener);
        choosenCallSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);

        RelativeLayout show_quick_chat_dialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        show_quick_chat_dialog.setOnClickListener(quickChatClickListener);

        showQuickChatCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Falls back to the configured quick chat default when the user has not chosen yet
        showQuickChatCheckBox.setChecked(getStorageService().getBooleanSetting(Constants.QUICK_CHAT_ENABLE, getConfigurationService().getBoolean(Constants.QUICK_CHAT_ENABLE, false)));
        showQuickChatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Quick chat depends on previews: enabling it forces previews on, which fires the
                // preview listener and stores SHOW_PREVIEW true. Disabling it leaves previews
                // alone. The preview listener only forces quick chat off, so each listener pushes
                // the other in one direction only and the two cannot trigger each other in a loop.
                if (isChecked) {
                    showPreviewsCheckBox.setChecked(isChecked);
                }
                // Quick chat changes share the message (SMS) change flag rather than having one of
                // their own.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }
        });

        RelativeLayout show_join_notification = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotifyCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        // Applies UIUtils text direction to the join label. This runs whether or not the join row
        // ends up visible.
        UIUtils.setUITextDirection((TextView) view.findViewById(R.id.juin_notification_textview));

        if (isNotifyJoins) {
            show_join_notification.setVisibility(View.VISIBLE);
            // The default is isNotifyJoins, which is always true inside this branch, so join
            // notifications show as enabled until the user turns them off.
            joinNotifyCheckBox.setChecked(getStorageService().getBooleanSetting(Constants.JOIN_PUSH, isNotifyJoins));
            show_join_notification.setOnClickListener(joinNotificationClickListener);

            joinNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Each flip goes through showJoinPush, which both stores the value and sends
                    // it to the server.
                    showJoinPush(isChecked);
                }
            });
        } else show_join_notification.setVisibility(View.GONE);

        RelativeLayout reset_notification_layout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        // Only opens a confirmation dialog; nothing is reset until the positive button is pressed.
        reset_notification_layout.setOnClickListener(resetClickListener);

        // These must run after the three TextViews are looked up above, because they write to
        // choosenCallSoundText, choosenMessageSoundText and choosenGroupSoundText.
        checkCallRingType();
        checkMessageRingType();
        checkGroupRingType();

        // Both ProtectedAppHandler prompts are requested every time the view is created; whether
        // anything appears is up to those helpers.
        ProtectedAppHandler.Companion.getInstance().showAutostartOption(getActivity());
        ProtectedAppHandlerKt.showXiaomiPermissionDialog(getActivity());


        return view;
    }

    /**
     * Row clicks flip the switch. setChecked with a new state fires the switch's own listener,
     * which already stores the value, so the explicit setSettings here writes the same key a
     * second time with the same value.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewsCheckBox.isChecked()) {
                showPreviewsCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewsCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Flipping through the row also sets the message change flag, via the switch listener that
     * setChecked fires.
     */
    View.OnClickListener messageInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInappSoundCheckBox.isChecked()) {
                messageInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * The chat row mirrors the other toggle rows. As with its switch, no change flag is set on
     * this path.
     */
    View.OnClickListener chatInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatInappSoundCheckBox.isChecked()) {
                chatInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CHAT_SOUND", String.valueOf(false));
            } else {
                chatInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Message vibrate row. Its setChecked reaches the switch listener, so the SMS flag is set
     * before MESSAGE_VIBRATE is stored twice.
     */
    View.OnClickListener messageInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInappVibrateCheckBox.isChecked()) {
                messageInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached message flag, the dialog title and the key. The key alone decides which
     * dialog chooseSelectedItem opens.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveMessageRingType, R.string.message_sound_text, "com.zalrebex.project.MESSAGE_SOUND_TYPE");
        }
    };

    /**
     * Group sound row. setChecked triggers saveGroupSoundAndVibrateChange through the switch
     * listener.
     */
    View.OnClickListener groupInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupInappSoundCheckBox.isChecked()) {
                groupInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND", String.valueOf(false));
            } else {
                groupInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Group vibrate row, following the same flip-and-store pattern as the group sound row.
     */
    View.OnClickListener groupInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupInappVibrateCheckBox.isChecked()) {
                groupInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the group sound-type dialog through chooseSelectedItem with the cached group flag.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveGroupRingType, R.string.group_sound_text, "com.zalrebex.project.GROUP_SOUND_TYPE");
        }
    };

    /**
     * Call sound row. The switch listener it triggers marks the call change flag.
     */
    View.OnClickListener callInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callInappSoundCheckBox.isChecked()) {
                callInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND", String.valueOf(false));
            } else {
                callInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Call vibrate row, following the same pattern as the call sound row.
     */
    View.OnClickListener callInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callInappVibrateCheckBox.isChecked()) {
                callInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_VIBRATE", String.valueOf(false));
            } else {
                callInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the call sound-type dialog. The flag passed here only shapes the list; the dialog
     * reads its preselection from storage.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveCallRingType, R.string.call_sound_text, "com.zalrebex.project.CALL_SOUND_TYPE");
        }
    };

    /**
     * This row path is the only place besides reset that calls the messaging service's
     * sendUserStatus after storing QUICK_CHAT_ENABLE. A flip made directly on the switch, or
     * forced by the preview switch, stores the value without that call.
     */
    View.OnClickListener quickChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showQuickChatCheckBox.isChecked()) {
                showQuickChatCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
                Engine.getInstance().getMessagingService().sendUserStatus();
            } else {
                showQuickChatCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(true));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        }
    };


    /**
     * setChecked here fires the join switch listener, which calls showJoinPush with the same
     * value. The handler then calls showJoinPush again, so one click stores the value twice and
     * starts two server requests.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotifyCheckBox.isChecked()) {
                joinNotifyCheckBox.setChecked(false);
                showJoinPush(false);
            } else {
                joinNotifyCheckBox.setChecked(true);
                showJoinPush(true);
            }
        }
    };

    /**
     * The confirm dialog wires positiveClickListener to resetFunctionality and
     * negativeClickListener to a no-op.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text,
                    R.string.reset_button_text, R.string.cancel, positiveClickListener, negativeClickListener, true);
        }
    };
    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetFunctionality();
        }
    };
    /**
     * Empty on purpose in effect: cancelling the reset changes no settings, switches or labels.
     */
    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Builds a two-entry list with zangiSound first and defaultSound second, marking defaultSound
     * selected when isDefaultSound is true and zangiSound otherwise. It then dispatches on the key
     * string to the matching dialog; a key other than the three listed opens nothing.
     */
    private void chooseSelectedItem(boolean isDefaultSound, int text, String param) {
        String zangiSound = getString(R.string.zangi_sound_text);
        String defaultSound = getString(R.string.phone_default_sound_text);

        ArrayList<MultiStringListItem> multiStringListItems = new ArrayList<MultiStringListItem>();

        if (isDefaultSound) {
            multiStringListItems.add(new MultiStringListItem(zangiSound, false));
            multiStringListItems.add(new MultiStringListItem(defaultSound, true));
        } else {
            multiStringListItems.add(new MultiStringListItem(zangiSound, true));
            multiStringListItems.add(new MultiStringListItem(defaultSound, false));
        }

        // A Java String switch compares with equals, so param must match these literals exactly as
        // the click listeners pass them.
        switch (param) {
            case "com.zalrebex.project.CALL_SOUND_TYPE":
                showAlertCall(multiStringListItems, text);
                break;
            case "com.zalrebex.project.MESSAGE_SOUND_TYPE":
                showAlertMessage(multiStringListItems, text);
                break;
            case "com.zalrebex.project.GROUP_SOUND_TYPE":
                showAlertGroup(multiStringListItems, text);
                break;
        }
    }

    /**
     * Restores fixed defaults: previews, chat, and every message, group and call sound and vibrate
     * switch on; message and group sound type false (titel_zangi); call sound type true (phone
     * default); quick chat off; join notifications on. Each switch is set before its key is
     * stored, so switches that actually flip also run their listeners and set change flags.
     */
    private void resetFunctionality() {
        chatInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CHAT_SOUND", String.valueOf(true));

        showPreviewsCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.SHOW_PREVIEW", String.valueOf(true));

        messageInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND", String.valueOf(true));

        messageInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_VIBRATE", String.valueOf(true));

        // Sound-type rows have no switch, so the stored key, the cached flag and the label are all
        // updated by hand here to stay in step. No change flag is set for this step.
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND_TYPE", String.valueOf(false));
        isActiveMessageRingType = false;
        choosenMessageSoundText.setText(R.string.titel_zangi);

        groupInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND", String.valueOf(true));

        groupInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_VIBRATE", String.valueOf(true));

        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND_TYPE", String.valueOf(false));
        isActiveGroupRingType = false;
        choosenGroupSoundText.setText(R.string.titel_zangi);

        callInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND", String.valueOf(true));

        callInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_VIBRATE", String.valueOf(true));

        // Call sound type resets to true, the opposite of message and group, so after a reset the
        // call row reads phone_default_text.
        SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND_TYPE", String.valueOf(true));
        isActiveCallRingType = true;
        choosenCallSoundText.setText(R.string.phone_default_text);

        // Quick chat is turned off after previews are already on, and the preview-forcing path in
        // its listener runs only when enabling, so previews stay on. sendUserStatus is then
        // called, as the quick chat row click does.
        showQuickChatCheckBox.setChecked(false);
        SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
        Engine.getInstance().getMessagingService().sendUserStatus();

        // This runs even when the join row is hidden. A flip fires the switch listener only if it
        // was attached, and the explicit showJoinPush then stores true and sends it to the server
        // regardless.
        joinNotifyCheckBox.setChecked(true);
        showJoinPush(true);

    }

    /**
     * Marks that call sound or vibration changed. The flag lives in the "NOTIFICATION"
     * preferences, opened in private mode. It is only ever set to true in this class, and
     * apply() writes it asynchronously. requireNonNull throws NullPointerException if the fragment
     * has no context when a switch changes.
     */
    private void saveCallInAppSoundAndVibrateChange() {
        Context context = getContext();
        SharedPreferences sharedPreferences = Objects.requireNonNull(context).getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Group counterpart of the call flag, written to the same NOTIFICATION file under its own key.
     * It is set by the group sound and vibrate switches and by both choices in the group
     * sound-type dialog.
     */
    private void saveGroupSoundAndVibrateChange() {
        Context context = getContext();
        SharedPreferences sharedPreferences = Objects.requireNonNull(context).getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Message counterpart, set by the message sound and vibrate switches, the quick chat switch
     * and both choices in the message sound-type dialog. Like the call and group versions it needs
     * an attached context.
     */
    private void saveSmsSoundAndVibrateChange() {
        Context context = getContext();
        SharedPreferences sharedPreferences = Objects.requireNonNull(context).getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Index 0 is titel_zangi (stored false) and index 1 is phone_default_text (stored true). The
     * preselected index comes from storage, not from the items argument or the cached flag.
     * Example: stored true gives whichSelected 1; tapping index 0 then stores false, sets
     * isActiveCallRingType false and relabels the row.
     */
    private void showAlertCall(final List<MultiStringListItem> items, int title) {

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        String[] choiceString = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        int whichSelected;

        // Read with the same default of true used by checkCallRingType, so with nothing stored the
        // dialog preselects index 1.
        boolean isChecked = SoundVibrateHelperUtils.getSettings("com.zalrebex.project.CALL_SOUND_TYPE", true);

        if (isChecked)
            whichSelected = 1;
        else
            whichSelected = 0;

        // Tapping an entry saves immediately and dismisses the dialog, so there is no confirm
        // button. Back or an outside touch cancels without storing anything.
        builder.setSingleChoiceItems(choiceString, whichSelected, (dialog, which) -> {
            if (which == 0) {
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND_TYPE", String.valueOf(false));
                isActiveCallRingType = false;
                choosenCallSoundText.setText(getString(R.string.titel_zangi));
            } else {
                SoundVibrateHelperUtils.setSettings("com.zalrebex.project.CALL_SOUND_TYPE", String.valueOf(true));
                isActiveCallRingType = true;
                choosenCallSoundText.setText(getString(R.string.phone_default_text));
            }
            dialog.dismiss();
        });
        // After show(), the window is sized to AlertDialogUtils.getAlertSize() wide and wraps its
        // content in height.
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same index mapping and preselection logic as the call dialog, but each choice also sets the
     * group change flag before storing. This dialog keeps the builder's default window size.
     */
    private void showAlertGroup(final List<MultiStringListItem> items, int title) {

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        String[] choiceString = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        int whichSelected;

        boolean isChecked = SoundVibrateHelperUtils.getSettings("com.zalrebex.project.GROUP_SOUND_TYPE", true);

        if (isChecked)
            whichSelected = 1;
        else
            whichSelected = 0;

        builder.setSingleChoiceItems(choiceString, whichSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing an entry sets the change flag even if it matches the current value.
                if (which == 0) {
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND_TYPE", String.valueOf(false));
                    isActiveGroupRingType = false;
                    choosenGroupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.zalrebex.project.GROUP_SOUND_TYPE", String.valueOf(true));
                    isActiveGroupRingType = true;
                    choosenGroupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Message version of the sound-type dialog. Each choice sets the SMS change flag first, then
     * stores MESSAGE_SOUND_TYPE and updates the cached flag and label.
     */
    private void showAlertMessage(final List<MultiStringListItem> items, int title) {

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        String[] choiceString = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        int whichSelected;

        boolean isChecked = SoundVibrateHelperUtils.getSettings("com.zalrebex.project.MESSAGE_SOUND_TYPE", true);

        if (isChecked)
            whichSelected = 1;
        else
            whichSelected = 0;

        builder.setSingleChoiceItems(choiceString, whichSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    isActiveMessageRingType = false;
                    choosenMessageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.zalrebex.project.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    isActiveMessageRingType = true;
                    choosenMessageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        // Sized like the call dialog once it is shown.
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the choice locally first, then sends it to the server on MainApplication's main
     * executor through an AsyncTask. isChecked is final so the anonymous task can capture it.
     */
    private void showJoinPush(final boolean isChecked) {
        SoundVibrateHelperUtils.setSettings(Constants.JOIN_PUSH, String.valueOf(isChecked));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Any exception from setJoinSettings is caught and only logged. The local value
                // stored above stays as it is even when the request fails, and the request is not
                // retried.
                try {
                    ZangiHTTPServices.getInstance().setJoinSettings(isChecked);
                } catch (Exception e) {
                    Log.e(TAG, "Error" + e.getMessage());
                }

                return null;
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }
}
