/*
 * Builds one purchase request from the API envelope plus the purchase fields and posts it to the
 * transaction address. The reply is then handled on the activity: its message is toasted, and a
 * success value of 1 finishes the screen.
 */
package com.caldevik.appbul;

import android.app.Activity;
import android.widget.Toast;

import com.caldevik.util.API;
import com.caldevik.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a purchase of the signed-in user with the API and closes the payment screen once the
 * API accepts it.
 */
public class Transaction {

    private final Activity mActivity;
    private final MyApplication myApplication;

    public Transaction(Activity activity) {
        this.mActivity = activity;
        // Read at construction, so MyApplication.onCreate must already have run; the user id
        // itself is read fresh on each purchasedItem call.
        this.myApplication = MyApplication.getInstance();
    }

    public void purchasedItem(String planId, String paymentId, String paymentGateway,
                              String couponCode, String couponPercentage) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Gson turns API's instance fields, here package_name, into the starting object, so every
        // request carries them alongside the purchase fields.
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getSignedInUserId());
        jsObj.addProperty("plan_id", planId);
        jsObj.addProperty("payment_id", paymentId);
        jsObj.addProperty("payment_gateway", paymentGateway);
        // Empty coupon values are sent as empty strings rather than left out of the request.
        jsObj.addProperty("coupon_code", couponCode);
        jsObj.addProperty("coupon_percentage", couponPercentage);
        // The whole JSON text goes out as the single form field data.
        params.put("data", API.toBase64(jsObj.toString()));
        client.post(Constant.TRANSACTION_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    JSONObject mainJson = new JSONObject(new String(res));
                    // The reply must be an object whose VIDEO_STREAMING_APP array holds at least
                    // one object with success and msg. Any other shape throws JSONException, which
                    // is only printed, so no toast appears and the screen stays open.
                    JSONArray jsonArray = mainJson.getJSONArray("VIDEO_STREAMING_APP");
                    JSONObject objJson = jsonArray.getJSONObject(0);
                    // This is stored in the shared static before the check, so it still holds the
                    // latest result after this call returns.
                    Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                    Toast.makeText(mActivity, objJson.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Any other value, for example 0 when the server rejects a missing field,
                    // leaves the activity open.
                    if (Constant.GET_SUCCESS_MSG == 1) {
                        mActivity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the error's message is toasted; the activity is left open.
                Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
