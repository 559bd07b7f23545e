/*
 * Runs a Razorpay checkout inside a WebView. onCreate reads the plan and URLs from the launching
 * intent, then either asks for a phone number or goes straight to getRazorPayPayment, which builds
 * a query URL and loads it. A WebViewClient checks every finished page: a last path segment of
 * "success" records a purchase, and "failed" closes the screen. When no phone is stored,
 * showErrorPhone leads to addYourNumber, which posts the number to the server. setPhoneResult then
 * saves the number and starts the payment after a short delay.
 */
package com.caldevik.appbul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caldevik.util.API;
import com.caldevik.util.Constant;
import com.caldevik.util.RandomIdGenerator;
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

public class RazorPayActivity extends AppCompatActivity {

    WebView webView;
    ProgressDialog pDialog;
    MyApplication myApplication;
    /**
     * Copied from the launching intent's extras in onCreate; setPhoneResult later replaces
     * userPhone with the newly saved number.
     */
    String planId, planPrice, userPhone, redirectUrl, successUrl;
    /**
     * Carry the server message and the entered number from the update callback to setPhoneResult.
     */
    String strMessage, strPhoneNo;
    /**
     * Makes sure a successful phone update starts the payment only once, even if the number dialog
     * is submitted again.
     */
    private boolean phoneUpdated = false;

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

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Set before any URL is loaded, so every page shown in this WebView can run scripts.
        webSettings.setJavaScriptEnabled(true);

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(RazorPayActivity.this);

        // The check reads the phone stored in MyApplication, not the userPhone extra. An empty
        // stored phone holds back the payment until a number is added.
        if (myApplication.getUserPhone().isEmpty()){
            showErrorPhone("Razorpay");
        } else {
            getRazorPayPayment();
        }
    }

    private void getRazorPayPayment() {
        // Only the phone and the return URL are URI-encoded. The amount is the Base64 of
        // planPrice, so "499" becomes "NDk5". The name and email are appended exactly as
        // MyApplication returns them.
        String modifiedUrl = redirectUrl.concat("?")
                .concat("mob=").concat(Uri.encode(userPhone))
                .concat("&name=").concat(myApplication.getUserName())
                .concat("&email=").concat(myApplication.getUserEmail())
                .concat("&amount=").concat(encode(planPrice))
                .concat("&return_url=").concat(Uri.encode(successUrl));

        webView.loadUrl(modifiedUrl);

        // Each call replaces the previous client, so the second run started from setPhoneResult
        // leaves only one listener.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Closes the spinner that setPhoneResult shows before the delayed reload; it does
                // nothing if no spinner is showing.
                dismissProgressDialog();

                Uri uri = Uri.parse(url);
                List<String> pathSegments = uri.getPathSegments();
                if (!pathSegments.isEmpty()) {
                    // Only the last path segment decides the outcome, so a URL ending in
                    // /payment/success gives "success". Any other ending, or a URL with no path,
                    // is ignored.
                    String status = pathSegments.get(pathSegments.size() - 1);
                    if (status.equals("success")) {
                        // The payment id is generated here with the "rzp_" prefix, not read from
                        // the URL. This branch records the purchase but does not finish the
                        // activity.
                        String paymentId = RandomIdGenerator.generateRandomId("rzp_");
                        new Transaction(RazorPayActivity.this).purchasedItem(planId, paymentId, "Razorpay Android", "", "");
                    } else if (status.equals("failed")) {
                        finish();
                    }
                }

                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * NO_WRAP keeps the output on a single line for the query string. The bytes come from the
     * platform default charset, and a null argument throws.
     */
    public String encode(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The OK button opens addYourNumber; the negative button has an empty label and no action.
     */
    public void showErrorPhone(String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.add_number))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addYourNumber();
                            }
                        })
                .setNegativeButton("", null).show();
    }

    private void addYourNumber() {
        final Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        dialog.setCancelable(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        Button btnContinue = dialog.findViewById(R.id.btnContinue);
        EditText edtPhone = dialog.findViewById(R.id.editText_number);
        btnContinue.setOnClickListener(v -> {
            // An empty field and a number that fails isValidMobile each give a different toast,
            // and neither sends a request.
            if (edtPhone.getText().toString().isEmpty()) {
                Toast.makeText(RazorPayActivity.this, "please enter phone number.", Toast.LENGTH_SHORT).show();
            } else if (isValidMobile(edtPhone.getText().toString())) {
                strPhoneNo = edtPhone.getText().toString();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // Gson serializes the API object as the base of the request JSON, then user_id and
                // phone are added. The whole JSON is sent as Base64 in the "data" field.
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
                        // Both the number dialog and the spinner close before parsing, so they
                        // close even if the reply is malformed.
                        dialog.dismiss();
                        dismissProgressDialog();
                        try {
                            JSONObject mainJson = new JSONObject(new String(res));
                            JSONArray jsonArray = mainJson.getJSONArray("VIDEO_STREAMING_APP");
                            JSONObject objJson;
                            // If the array holds several entries, the last entry's msg and success
                            // are the ones kept.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                objJson = jsonArray.getJSONObject(i);
                                strMessage = objJson.getString("msg");
                                Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even after a JSONException, and then acts on whatever
                        // GET_SUCCESS_MSG and strMessage held before.
                        setPhoneResult();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed request only hides the spinner. The number dialog stays open so
                        // the user can try again.
                        dismissProgressDialog();
                    }
                });
            } else {
                Toast.makeText(RazorPayActivity.this, "please enter valid phone number.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    private void setPhoneResult() {
        // GET_SUCCESS_MSG is a shared static field. A value of 0 means the number was rejected,
        // and the server's message is shown.
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast(strMessage);
        } else {
            if (!phoneUpdated) {
                phoneUpdated = true;
                myApplication.savePhone(myApplication.getSignedInUserId(), strPhoneNo);
                userPhone = strPhoneNo;
                showProgressDialog("Razorpay Loading...");

                // Reloads the payment 500 ms later on this thread's Looper, and the new URL
                // carries the updated userPhone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRazorPayPayment();
                    }
                }, 500);
            }
        }
    }

    private boolean isValidMobile(String phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    private void showProgressDialog(String msg) {
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        // Non-cancelable, so back cannot dismiss the spinner while a request or reload is pending.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        showAlert();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the WebView's history and asks for confirmation only when no
        // earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showAlert();
        }
    }

    /**
     * Yes finishes without recording any purchase; No only closes the dialog.
     */
    private void showAlert() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to leave without making payment?");
        builder.setPositiveButton("Yes", (dialogInterface, i) -> finish());
        builder.setNegativeButton("No", (dialogInterface, i) -> dialogInterface.dismiss());
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
