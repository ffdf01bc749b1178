// Stand-in for the account server (a sign-in service, not rebuilt): keeps accounts in memory and
// does the six actions that the SDK's tasks send, answering in the shapes their parsers read.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer implements StandInHost.Service {
    public static final String HOST = "account.example";

    private static class Account {
        String mId;
        String mPassword;
        String mToken = "";
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, Set<String>> mDevices = new LinkedHashMap<String, Set<String>>();
    private int mNextId = 1000;
    private Map<String, String> mLastParams;

    @Override
    public synchronized String answer(Map<String, String> params) {
        mLastParams = params;
        String action = params.get("action");
        String email = params.get("email");
        Account account = email == null ? null : mAccounts.get(email);
        Set<String> device = mDevices.get(params.get("deviceid"));
        try {
            if ("register".equals(action)) {
                if (account != null || email == null) {
                    return result(1, "email already registered");
                }
                account = new Account();
                account.mId = String.valueOf(mNextId++);
                account.mPassword = params.get("password");
                mAccounts.put(email, account);
                return result(0, "registered");
            } else if ("user_auth".equals(action)) {
                if (account == null || !account.mPassword.equals(params.get("password"))) {
                    return result(1, "wrong email or password");
                }
                account.mToken = UUID.randomUUID().toString();
                if (device == null) {
                    device = new LinkedHashSet<String>();
                    mDevices.put(params.get("deviceid"), device);
                }
                device.add(email);
                return new JSONObject(result(0, "ok")).put("detail",
                        new JSONObject().put("account_id", account.mId).put("token", account.mToken)).toString();
            } else if ("get_accounts".equals(action)) {
                JSONArray detail = new JSONArray();
                for (String name : device == null ? new LinkedHashSet<String>() : device) {
                    Account acc = mAccounts.get(name);
                    detail.put(new JSONObject().put("email", name).put("account_id", acc.mId)
                            .put("password", acc.mPassword));
                }
                return new JSONObject(result(0, "ok")).put("detail", detail).toString();
            } else if ("forgot_password".equals(action)) {
                return account == null ? result(1, "unknown email") : result(0, "reset mail sent");
            } else if ("delete_accounts".equals(action)) {
                if (device != null) {
                    device.remove(email);
                }
                return result(0, "removed");
            } else if ("modify_password".equals(action)) {
                if (account == null || account.mToken.isEmpty() || !account.mToken.equals(params.get("token"))
                        || !account.mPassword.equals(params.get("old_password"))) {
                    return result(1, "password not changed");
                }
                account.mPassword = params.get("password");
                return result(0, "password changed");
            }
            return result(1, "unknown action");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameters of the last request, as the server received them. */
    public synchronized Map<String, String> lastParams() {
        return mLastParams;
    }

    private static String result(int iRet, String message) throws JSONException {
        return new JSONObject().put("iRet", iRet).put("sMsg", message).toString();
    }
}
