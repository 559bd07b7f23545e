package com.caldevik.appbul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.caldevik.util.API;
import com.caldevik.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SabpaisaWebview extends AppCompatActivity {

    ProgressDialog pDialog;
    MyApplication myApplication;
    String planId, planPrice, userPhone, redirectUrl, successUrl;
    String strMessage, strPhoneNo;
    private boolean phoneUpdated = false;
    /**
     * Set once a success or a failure is handled, so a repeated result intent cannot record the
     * purchase twice.
     */
    private boolean paymentHandled = false;
    /**
     * This preferences file holds only the pending payment, and clearPendingPaymentInfo wipes the
     * whole file.
     */
    private static final String PREFS_NAME = "sabpaisa_payment_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(SabpaisaWebview.this);

        Intent intent = getIntent();
        // A result link takes priority over the extras. The activity skips the extras, restores
        // the values saved before launch, and stops here.
        if (intent != null && intent.getData() != null && isPaymentResultIntent(intent)) {
            restorePendingPaymentInfo();
            handleReturnedUri(intent.getData());
            return;
        }

        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");

        // The check reads the phone stored in MyApplication, not the userPhone extra.
        if (myApplication.getUserPhone().isEmpty()) {
            showErrorPhone("Sabpaisa");
        } else {
            getSabpaisaPayment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the result link instead of the original
        // launch intent.
        setIntent(intent);
        if (intent != null && intent.getData() != null && isPaymentResultIntent(intent)) {
            restorePendingPaymentInfo();
            handleReturnedUri(intent.getData());
        }
    }

    /**
     * Both the scheme and the host must match exactly; the path and the query are checked later in
     * handleReturnedUri.
     */
    private boolean isPaymentResultIntent(Intent intent) {
        Uri data = intent.getData();
        return data != null
                && "bulbultvapp".equals(data.getScheme())
                && "payment-result-sabpaisa".equals(data.getHost());
    }

    private void getSabpaisaPayment() {
        // An empty or null name or email falls back to a fixed default, so those query values are
        // never empty.
        String name = (myApplication.getUserName() != null && !myApplication.getUserName().isEmpty())
                ? myApplication.getUserName()
                : "Customer";
        String email = (myApplication.getUserEmail() != null && !myApplication.getUserEmail().isEmpty())
                ? myApplication.getUserEmail()
                : "user@example.com";

        // Every value is URI-encoded except the amount, which is Base64 through encode. The name
        // is sent twice, under two keys.
        String modifiedUrl = redirectUrl.concat("?")
                .concat("mob=").concat(Uri.encode(userPhone))
                .concat("&name=").concat(Uri.encode(name))
                .concat("&customer_name=").concat(Uri.encode(name))
                .concat("&email=").concat(Uri.encode(email))
                .concat("&amount=").concat(encode(planPrice))
                .concat("&return_url=").concat(Uri.encode(successUrl));

        // Saved before the tab opens, so the values outlive this instance if the return link
        // starts a new one.
        savePendingPaymentInfo();

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
        // The Custom Tab opens over this activity and nothing here waits for it; the result
        // arrives only through the deep link.
        customTabsIntent.launchUrl(this, Uri.parse(modifiedUrl));
        dismissProgressDialog();
    }

    private void handleReturnedUri(Uri uri) {
        // A null URI or a result that was already handled is ignored.
        if (uri == null || paymentHandled) {
            return;
        }

        List<String> pathSegments = uri.getPathSegments();
        String status = null;
        String paymentId = null;

        // With two or more segments, the next-to-last is the status and the last is the payment
        // id, so /status/SUCCESS/abc123 gives SUCCESS and abc123. A single segment gives only the
        // status.
        if (pathSegments != null && pathSegments.size() >= 2) {
            status = pathSegments.get(pathSegments.size() - 2);
            paymentId = pathSegments.get(pathSegments.size() - 1);
        } else if (pathSegments != null && pathSegments.size() == 1) {
            status = pathSegments.get(0);
        }

        // Query parameters fill in whatever the path did not supply, for example
        // ?status=failed&payment_id=x on a link that has no path.
        if (status == null) {
            status = uri.getQueryParameter("status");
        }

        if (paymentId == null) {
            paymentId = uri.getQueryParameter("payment_id");
        }

        // The match is case-sensitive. Only "SUCCESS" and "failed" are acted on; any other status
        // leaves the activity open and the pending info stored.
        if ("SUCCESS".equals(status)) {
            paymentHandled = true;
            // planId comes from the restored preferences. paymentId stays null if neither the path
            // nor the query supplied one.
            new Transaction(SabpaisaWebview.this).purchasedItem(planId, paymentId, "Sabpaisa Android", "", "");
            Toast.makeText(SabpaisaWebview.this, "Payment Successful", Toast.LENGTH_SHORT).show();
            clearPendingPaymentInfo();
            finish();
        } else if ("failed".equals(status)) {
            paymentHandled = true;
            Toast.makeText(SabpaisaWebview.this, "Payment Failed", Toast.LENGTH_SHORT).show();
            clearPendingPaymentInfo();
            finish();
        }
    }

    /**
     * NO_WRAP keeps the output on a single line for the query string, and a null argument throws.
     */
    public String encode(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
    }

    public void showErrorPhone(String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.add_number))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok,
                        (dialog, whichButton) -> addYourNumber())
                .setNegativeButton("", null).show();
    }

    private void addYourNumber() {
        Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        dialog.setCancelable(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        Button btnContinue = dialog.findViewById(R.id.btnContinue);
        EditText edtPhone = dialog.findViewById(R.id.editText_number);
        btnContinue.setOnClickListener(v -> {
            String phone = edtPhone.getText().toString();
            if (phone.isEmpty()) {
                Toast.makeText(SabpaisaWebview.this, "please enter phone number.", Toast.LENGTH_SHORT).show();
            } else if (isValidMobile(phone)) {
                strPhoneNo = phone;
                // The entered number is kept in strPhoneNo, which setPhoneResult saves if the
                // server accepts it.
                updatePhoneOnServer(dialog);
            } else {
                Toast.makeText(SabpaisaWebview.this, "please enter valid phone number.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Sends the user id and phone as Base64 JSON in the "data" field. Only the first element of
     * VIDEO_STREAMING_APP is read, and setPhoneResult runs only when parsing succeeds.
     */
    private void updatePhoneOnServer(Dialog dialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getSignedInUserId());
        jsObj.addProperty("phone", strPhoneNo);
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.UPDATE_PHONE_NUMBER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog("Loading...");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // The number dialog and the spinner close before parsing, so a malformed reply
                // still closes them.
                dialog.dismiss();
                dismissProgressDialog();
                try {
                    JSONObject mainJson = new JSONObject(new String(res));
                    JSONArray jsonArray = mainJson.getJSONArray("VIDEO_STREAMING_APP");
                    JSONObject objJson = jsonArray.getJSONObject(0);
                    strMessage = objJson.getString("msg");
                    Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                    setPhoneResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure hides the spinner but leaves the number dialog open for another try.
                dismissProgressDialog();
            }
        });
    }

    private void setPhoneResult() {
        // 0 in the shared GET_SUCCESS_MSG means the number was rejected, and the server's message
        // is shown instead.
        if (Constant.GET_SUCCESS_MSG == 0) {
            Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
        } else if (!phoneUpdated) {
            phoneUpdated = true;
            myApplication.savePhone(myApplication.getSignedInUserId(), strPhoneNo);
            userPhone = strPhoneNo;
            showProgressDialog("Sabpaisa Loading...");
            // The delayed launch uses the updated userPhone. phoneUpdated stops a second success
            // from opening another tab.
            new Handler().postDelayed(this::getSabpaisaPayment, 500);
        }
    }

    private void savePendingPaymentInfo() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
                .putString("planId", planId)
                .putString("planPrice", planPrice)
                .putString("userPhone", userPhone)
                .putString("redirectUrl", redirectUrl)
                .putString("successUrl", successUrl)
                .apply();
    }

    private void restorePendingPaymentInfo() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Each key falls back to the field's current value. On a new instance those fields are
        // still null, so a missing key leaves the field null.
        planId = prefs.getString("planId", planId);
        planPrice = prefs.getString("planPrice", planPrice);
        userPhone = prefs.getString("userPhone", userPhone);
        redirectUrl = prefs.getString("redirectUrl", redirectUrl);
        successUrl = prefs.getString("successUrl", successUrl);
    }

    private void clearPendingPaymentInfo() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Runs after a success or a failure, so a later result link has no stale plan to restore.
        prefs.edit().clear().apply();
    }

    private boolean isValidMobile(String phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    private void showProgressDialog(String msg) {
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up and back both close the activity directly, with no confirmation, and any pending info
        // stays in preferences.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
