/*
 * Runs the account login screen inside a ShellActivity. It picks a landscape or portrait layout
 * from the platform's orientation setting, wires the login, register, back, account-picker and
 * forgot-password controls, and passes requests to the Platform singleton. It registers as a
 * Platform event listener in onCreate and unregisters in onDestroy. Results come back through
 * onEvent, which fills the fields and suggestion list, shows toasts for failures and, on a good
 * token, notifies the listeners and finishes the activity. mAccounts is shared by the suggestion
 * adapter, the picker adapter and the removal handler.
 */
package com.velmenex.sdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmenex.duweisdk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoginController implements Controller, Platform.EventListener {
    private static final String TAG = "LoginController";

    /**
     * Registered under the class's simple name in the static block below, which is the same string
     * getName returns, so the shell can build this controller by that name.
     */
    private static ControllerFactory mFactory = new ControllerFactory() {
        @Override
        Controller create(final ShellActivity activity) {
            return new LoginController(activity);
        }
    };

    static {
        ControllerFactory.registerFactory(LoginController.class.getSimpleName(), mFactory);
    }

    public static String getName() {
        return LoginController.class.getSimpleName();
    }

    /* package */ShellActivity mActivity;
    /**
     * Set from the SwitchAccount extra in onCreate. When true, login, onStop and the
     * successful-token path also report switch-account status through the platform.
     */
    private boolean mSwitchAccount = false;
    private boolean mLoginAttempted = false; // set once a login result has arrived
    /**
     * Kept so onDestroy can dismiss whichever dialog is still open. Each dialog's own close and
     * cancel handlers set its field back to null.
     */
    private AlertDialog mResetPasswordDialog;
    private Dialog mAccountSelectDialog;
    /**
     * Created lazily by the picker dialogs and reused by later openings, so a removal can refresh
     * it with notifyDataSetChanged.
     */
    private AccountInfoAdapter mAccountAdapter;
    /**
     * Rebuilt on each account-list event, with the last used account first and then the stored
     * accounts. It backs both the suggestion adapter and the picker adapter, so removals show in
     * both.
     */
    private List<AccountInfo> mAccounts = new ArrayList<AccountInfo>();
    AutoCompleteTextView mAccountTextView;
    EditText mPasswordTextView;

    LoginController(final ShellActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate() {
        Platform platform = Platform.getInstance();
        Log.i(TAG, "onCreate(): " + platform.getScreenOrientation());
        
        // Missing extras, or extras without SwitchAccount, leave switch mode off.
        Bundle extras = mActivity.getIntent().getExtras();
        if (extras != null && extras.containsKey("SwitchAccount")) {
            mSwitchAccount = extras.getBoolean("SwitchAccount");
        }
        // Starts from the device's current orientation. A Horizontal or Vertical setting overrides
        // it and also fixes the requested orientation so the activity stops rotating. Auto keeps
        // the device value and requests nothing.
        Configuration config = mActivity.getResources().getConfiguration();
        int orientation = config.orientation;
        if (platform.getScreenOrientation() == ScreenOrientation.Horizontal) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (platform.getScreenOrientation() == ScreenOrientation.Vertical) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        if (platform.getScreenOrientation() != ScreenOrientation.Auto) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The layout must exist before the listener is registered, because onEvent writes straight
        // into the two text fields.
        setupContentView(orientation);

        // The listener is added before refreshAccountList is called, so any account-list event the
        // refresh raises reaches onEvent.
        platform.addEventListener(this);
        platform.refreshAccountList(mActivity);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
        // Runs only when launched with SwitchAccount and this controller is still on top. CANCEL
        // means no login result ever arrived, and ERROR means one arrived but failed (null
        // token or nonzero status). A successful login sends nothing here, because the token
        // handler already sent SUCCESS.
        if (mSwitchAccount) {
            Platform platform = Platform.getInstance();
            WeakReference<Controller> top = platform.getTopController();
            // Reports only while this controller is the top one, not while another shell
            // controller sits above it.
            if (top != null && top.get() == this) {
                TokenInfo token = platform.getTokenInfo();
                // Worked cases: no result yet gives CANCEL; a result with token status 3 gives
                // ERROR; a result with status 0 sends nothing here.
                if (!mLoginAttempted || (token == null || token.mStatus != 0)) {
                    // If the app itself is no longer in the foreground, for example after the home
                    // button, no switch status is sent at all.
                    if (!isAppOnForeground()) {
                        return;
                    }
                    int reason;
                    if (!mLoginAttempted) {
                        reason = SwitchAccountListener.STATUS_SWITCH_ACCOUNT_CANCEL;
                    } else {
                        reason = SwitchAccountListener.STATUS_SWITCH_ACCOUNT_ERROR;
                    }
                    platform.onSwitchAccount(reason);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog windows from outliving the activity they are attached
        // to.
        if (mResetPasswordDialog != null) {
            mResetPasswordDialog.dismiss();
        }
        if (mAccountSelectDialog != null) {
            mAccountSelectDialog.dismiss();
        }
        mAccountAdapter = null;
        // Unregistering stops later platform events from touching views of a destroyed activity.
        Platform.getInstance().removeEventListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);        
        Platform platform = Platform.getInstance();
        // Resolves the orientation the same way onCreate does, so the two paths choose the same
        // layout.
        Configuration config = mActivity.getResources().getConfiguration();
        int orientation = config.orientation;
        
        if (platform.getScreenOrientation() == ScreenOrientation.Horizontal) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (platform.getScreenOrientation() == ScreenOrientation.Vertical) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // Rebuilds the views when the setting is Auto, when the resolved orientation differs from
        // the new configuration, or when the requested orientation does not match the resolved
        // one. Example: Horizontal setting, new config landscape, requested landscape: nothing is
        // rebuilt.
        if (platform.getScreenOrientation() == ScreenOrientation.Auto
                || orientation != newConfig.orientation
                || (orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) != mActivity.getRequestedOrientation()) {
            // With Auto the layout simply follows the new configuration.
            if (platform.getScreenOrientation() == ScreenOrientation.Auto) {
                orientation = newConfig.orientation;
            }
            // setupContentView replaces both fields with new views. Their text state is saved
            // first and restored afterwards, so typed input survives the rebuild.
            Parcelable accSavedState = null;
            if (mAccountTextView != null) {
                accSavedState = mAccountTextView.onSaveInstanceState();
            }
            Parcelable pwdSavedState = null;
            if (mPasswordTextView != null) {
                pwdSavedState = mPasswordTextView.onSaveInstanceState();
            }
            AutoCompleteTextView oldAccountTextView = mAccountTextView;
            setupContentView(orientation);
            // the new account field keeps the old one's suggestions
            if (oldAccountTextView != null) {
                mAccountTextView.setAdapter((AccountInfoAdapter) oldAccountTextView.getAdapter());
                mAccountTextView.setThreshold(oldAccountTextView.getThreshold());
                mAccountTextView.setOnItemClickListener(oldAccountTextView.getOnItemClickListener());
            }
            if (mAccountTextView != null && accSavedState != null) {
                mAccountTextView.onRestoreInstanceState(accSavedState);
            }
            if (mPasswordTextView != null && pwdSavedState != null) {
                mPasswordTextView.onRestoreInstanceState(pwdSavedState);
            }
        }
    }

    /**
     * Inflates the layout for the given orientation, caches the two fields and attaches every
     * click handler. It runs at creation and on each rebuild, so handlers always belong to the
     * current views.
     */
    void setupContentView(int orientation) {
        Log.i(TAG, "orientation: " + orientation);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setContentView(R.layout.dw_account_login_landscape);
        } else {
            mActivity.setContentView(R.layout.dw_account_login_portrait);
        }
        mAccountTextView = (AutoCompleteTextView) mActivity
                .findViewById(R.id.dw_account_login_account);
        mPasswordTextView = (EditText) mActivity.findViewById(R.id.dw_account_login_password);
        Button loginBtn = (Button) mActivity.findViewById(R.id.dw_account_login_log);
        loginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = mAccountTextView.getText().toString();
                String password = mPasswordTextView.getText().toString();
                // Both fields must be non-empty. Otherwise a toast is shown and no request is
                // sent.
                if (account.isEmpty() || password.isEmpty()) {
                    Toast.makeText(mActivity,
                            mActivity.getText(R.string.dw_login_acc_pwd_missing), Toast.LENGTH_SHORT).show();
                } else {
                    login(account, password);
                }
            }
        });
        
        // The register control is either a Button or a view whose parent LinearLayout takes the
        // clicks. Both paths open the register controller through startShell.
        View registerView = mActivity.findViewById(R.id.dw_account_login_reg);
        if (registerView instanceof Button) {
            Button registerBtn = (Button)registerView;
            registerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Platform.getInstance().startShell(mActivity, RegisterController.getName(), null);            
                }
            });
        } else {
            LinearLayout registerBtn = (LinearLayout)registerView.getParent();
            registerBtn.setClickable(true);
            registerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Platform.getInstance().startShell(mActivity, RegisterController.getName(), null);            
                }
            });
        }
        
        Button backBtn = (Button) mActivity.findViewById(R.id.dw_title_bar_button_left);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        ImageView moreBtn = (ImageView) mActivity.findViewById(R.id.dw_account_login_more);
        moreBtn.setClickable(true);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when at least one account is known.
                if(mAccounts.size()>0){
                	selectAccount();
                }
            }
        });

        // Clicks are taken by the parent of the forgot-password view, not by the view itself.
        View forgetPasswordView = mActivity.findViewById(R.id.dw_account_login_forget_password);
        View forgetPasswordParent = (View) forgetPasswordView.getParent();
        forgetPasswordParent.setClickable(true);
        forgetPasswordParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * Shows a dialog with one account field. OK with an empty field shows a toast and still
     * closes. A non-empty field calls platform.resetPassword, whose outcome comes back as a
     * GotResetPasswordInfo event.
     */
    void resetPassword() {
        View content = mActivity.getLayoutInflater()
                .inflate(R.layout.dw_account_reset_password, null, false);
        final EditText editText = (EditText) content
                .findViewById(R.id.dw_account_reset_password_account);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dw_reset_password_title);
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String account = editText.getText().toString();
                if (account.isEmpty()) {
                    Toast.makeText(mActivity, mActivity.getText(R.string.dw_reset_password_account_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Platform platform = Platform.getInstance();
                    platform.resetPassword(mActivity, account);
                }
                // Every close path clears mResetPasswordDialog, so onDestroy only dismisses a
                // dialog that is still open.
                dialog.dismiss();
                mResetPasswordDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mResetPasswordDialog = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mResetPasswordDialog = null;
            }
        });
        mResetPasswordDialog = builder.create();
        mResetPasswordDialog.show();
    }

    void login(String email, String password) {
        Platform platform = Platform.getInstance();
        // When switching while already logged in, the old result is cleared and STATUS_SWITCH_ACCOUNT
        // is sent before the new request. A later token event then reflects only this attempt.
        if (mSwitchAccount && platform.isLoggedIn()) {
            platform.clearLoginResult();
            platform.onSwitchAccount(SwitchAccountListener.STATUS_SWITCH_ACCOUNT);
        }
        // The outcome arrives asynchronously as a GotTokenInfo event in onEvent.
        platform.login(mActivity, email, password);
    }

    /**
     * AlertDialog form of the account picker over mAccounts, sharing the lazily created rich
     * adapter. Picking a row copies its name and password into the fields and closes the dialog.
     */
    void selectAccountOld() {
        ListView content = new ListView(mActivity);
        if (null == mAccountAdapter) {
            mAccountAdapter = new AccountInfoAdapter(mActivity, R.id.dw_account_login_item_title,
                    mAccounts, true);
        }
        content.setAdapter(mAccountAdapter);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountInfo info = (AccountInfo) parent.getAdapter().getItem(position);
                mAccountTextView.setText(info.mName);
                mPasswordTextView.setText(info.mPassword);                
                mAccountSelectDialog.dismiss();
                mAccountSelectDialog = null;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dw_select_account_title);
        builder.setView(content);
        builder.setPositiveButton(R.string.dw_select_account_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mAccountSelectDialog = null;
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mAccountSelectDialog = null;
            }
        });
        mAccountSelectDialog = builder.create();
        mAccountSelectDialog.show();
    }

    /**
     * Full-screen translucent dialog listing mAccounts. Picking a row copies its name and password
     * into the fields and closes the dialog; the close button and cancel both clear
     * mAccountSelectDialog.
     */
    void selectAccount() {        
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dw_account_list_dialog);

        ListView content = (ListView) dialog.findViewById(R.id.dw_account_list);
        // Built with the rich row layout, whose delete icon calls removeAccount, and reused across
        // openings.
        if (null == mAccountAdapter) {
            mAccountAdapter = new AccountInfoAdapter(mActivity, R.id.dw_account_login_item_title,
                    mAccounts, true);
        }
        content.setAdapter(mAccountAdapter);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountInfo info = (AccountInfo) parent.getAdapter().getItem(position);
                mAccountTextView.setText(info.mName);
                mPasswordTextView.setText(info.mPassword);
                mAccountSelectDialog.dismiss();
                mAccountSelectDialog = null;
            }
        });
        Button button = (Button) dialog.findViewById(R.id.dw_account_list_close);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mAccountSelectDialog = null;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mAccountSelectDialog = null;
            }
        });
        
        // Sizes the window to its content, centers it and dims what lies behind to 0.2.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);        
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.2f;
        window.setAttributes(lp);
        
        mAccountSelectDialog = dialog;
        mAccountSelectDialog.show();
    }

    /**
     * If the shown account is the one removed, the fields are cleared and the last account is
     * reset before the request. mAccounts changes only later, when GotRemoveAccountInfo reports
     * success.
     */
    void removeAccount(String account) {
        if (mAccountTextView.getText().toString().equals(account)) {
            mAccountTextView.setText("");
            mPasswordTextView.setText("");
            Platform.getInstance().resetLastAccount();
        }
        Platform.getInstance().removeAccount(mActivity, account);
    }

    @Override
    public void onEvent(Platform.Event e) {
        Platform platform = Platform.getInstance();
        // The fields get the last account and password. mAccounts is rebuilt with that account
        // first, then the stored ones minus any with the same name. Example: last "a", stored [b,
        // a, c] gives [a, b, c].
        if (e.getType() == Platform.Event.Type.GotAccuntList.ordinal()) {
            AccountListInfo accounts = platform.getAccountList();
            String account = platform.getLastAccount();
            String password = platform.getLastPassword();

            mAccountTextView.setText(account);
            mPasswordTextView.setText(password);

            mAccounts.clear();
            if (!account.isEmpty()) {
                AccountInfo info = new AccountInfo();
                info.mName = account;
                info.mPassword = password;
                mAccounts.add(info);
            }
            if (accounts != null && accounts.mAccounts != null) {
                for(AccountInfo acc: accounts.mAccounts) {
                    if (!acc.mName.equals(account)) {
                        mAccounts.add(acc);
                    }
                }
            }
            if (accounts != null && accounts.mAccounts != null && accounts.mAccounts.size() > 0) {
                // Fall back to the first stored account when both fields are empty
                if (mAccountTextView.getText().length() == 0 && mPasswordTextView.getText().length() == 0) {
                    AccountInfo acc = accounts.mAccounts.get(0);
                    mAccountTextView.setText(acc.mName);
                    mPasswordTextView.setText(acc.mPassword);
                }

                // Suggestions use the plain-text row layout over the same mAccounts list.
                // Threshold 1 shows them after the first typed character, and choosing one also
                // fills the password.
                mAccountTextView.setAdapter(new AccountInfoAdapter(mActivity
                        .getApplicationContext(), R.id.dw_account_login_item_text_title, mAccounts, false));
                mAccountTextView.setThreshold(1);
                mAccountTextView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                                AccountInfo info = (AccountInfo) parent.getAdapter().getItem(
                                        position);
                                mAccountTextView.setText(info.mName);
                                mPasswordTextView.setText(info.mPassword);
                            }
                        });
            }
        } else if (e.getType() == Platform.Event.Type.GotTokenInfo.ordinal()) {
            mLoginAttempted = true; // a login result has arrived
            TokenInfo token = platform.getTokenInfo();
            // A null token is treated as a network failure and a non-zero status as a login error.
            // Both only show a toast, leaving the screen open for another try.
            if (null == token) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_login_network_error),
                        Toast.LENGTH_SHORT).show();
            } else if (token.mStatus != 0) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_login_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                // On success the login listener is notified first, then the switch (SUCCESS) when
                // in switch mode, and only then does the screen close.
                platform.onLogin(platform.getLoginListener());
                if (mSwitchAccount) {
                    platform.onSwitchAccount(SwitchAccountListener.STATUS_SWITCH_ACCOUNT_SUCCESS);
                }
                mActivity.finish();
            }
        } else if (e.getType() == Platform.Event.Type.GotUserRegisterInfo.ordinal()) {
            // After a successful registration, the Email and Password from the event bundle fill
            // the fields and a login starts at once.
            UserRegisterInfo info = platform.getUserRegisterInfo();
            if (null != info && info.mStatus == 0) {
                Bundle bundle = e.getBundle();
                String email = bundle.getString("Email");
                String password = bundle.getString("Password");
                mAccountTextView.setText(email);
                mPasswordTextView.setText(password);
                login(email, password);
            }
        } else if (e.getType() == Platform.Event.Type.GotResetPasswordInfo.ordinal()) {
            // Null means the request failed on the network, a non-zero status means the server
            // refused it, and 0 means success. Each case only shows a toast.
            ResetPasswordInfo info = platform.getResetPasswordInfo();
            if (null == info) {
                Toast.makeText(mActivity,
                        mActivity.getText(R.string.dw_reset_password_network_error),
                        Toast.LENGTH_SHORT).show();
            } else if (info.mStatus != 0) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_reset_password_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_reset_password_success),
                        Toast.LENGTH_SHORT).show();
            }
        } else if(e.getType() == Platform.Event.Type.GotRemoveAccountInfo.ordinal()) {
            // On success, only the first entry with the removed name is taken out of mAccounts.
            // The break right after removing is needed, because continuing a for-each over a list
            // just modified would throw ConcurrentModificationException.
            RemoveAccountInfo info = platform.getRemoveAccountInfo();
            if (null == info) {
                Toast.makeText(mActivity,
                        mActivity.getText(R.string.dw_remove_account_network_error),
                        Toast.LENGTH_SHORT).show();
            } else if (info.mStatus != 0) {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_remove_account_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, mActivity.getText(R.string.dw_remove_account_success),
                        Toast.LENGTH_SHORT).show();
                for (AccountInfo acc: mAccounts) {
                    if (acc.mName.equals(info.mName)) {
                        mAccounts.remove(acc);
                        if (mAccountAdapter != null) {
                            mAccountAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
                // cancel rather than dismiss, so the dialog's cancel listener also clears
                // mAccountSelectDialog.
                if (mAccounts.isEmpty() && mAccountSelectDialog != null) {
                    mAccountSelectDialog.cancel();
                }
            }
        }
    }

    /**
     * True only when a running process named like this package has IMPORTANCE_FOREGROUND. A null
     * process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        Context context = mActivity.getApplicationContext();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * mRich picks the row layout: rich rows with a delete icon for the picker, plain text rows for
     * suggestions. The flag is fixed per adapter, so recycled views always match it.
     */
    static class AccountInfoAdapter extends ArrayAdapter<AccountInfo> {
        private boolean mRich = true;

        public AccountInfoAdapter(Context context, int textViewResourceId, List<AccountInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        public AccountInfoAdapter(Context context, int textViewResourceId, List<AccountInfo> objects, boolean rich) {
            super(context, textViewResourceId, objects);
            mRich = rich;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView: " + position);
            // Inflates a row only when no view is offered for reuse, and rebinds the text on every
            // call.
            final AccountInfo acc = getItem(position);
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                if (mRich) {
                    convertView = vi.inflate(R.layout.dw_account_login_item, parent, false);
                } else {
                    convertView = vi.inflate(R.layout.dw_account_login_item_text, parent, false);
                }
            }
            if (mRich) {
                TextView view = (TextView) convertView.findViewById(R.id.dw_account_login_item_title);
                view.setText(acc.mName);
                
                ImageView imageView = (ImageView)convertView.findViewById(R.id.dw_account_login_item_delete);
                imageView.setClickable(true);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reaches the controller by casting the adapter's context to
                        // ShellActivity. Rich adapters are always built with mActivity; the
                        // application-context adapter is non-rich and never takes this path.
                        ShellActivity activity = (ShellActivity)getContext();
                        LoginController controller = (LoginController)activity.getController();
                        controller.removeAccount(acc.mName);
                    }
                });
            } else {
                TextView view = (TextView) convertView.findViewById(R.id.dw_account_login_item_text_title);
                view.setText(acc.mName);
            }
            return convertView;
        }
    }
}
