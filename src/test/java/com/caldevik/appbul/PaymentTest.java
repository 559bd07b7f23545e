/*
 * Robolectric tests that drive the Razorpay and Sabpaisa payment screens and Transaction end to
 * end against ApiStub, a local HTTP server. They check the gateway address each screen opens, the
 * phone prompt, leaving without paying, and what reaches the server. The server starts once and
 * api.url points Constant at it; each test then empties the server's records and writes the
 * signed-in user straight into MyApplication's preferences before starting a screen with the
 * payment extras. Replies are handled through the main looper, so tests wait for them with await.
 */
package com.caldevik.appbul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevik.stub.ApiStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String GATEWAY = "https://pay.example/checkout";
    private static ApiStub stub;

    @BeforeClass
    public static void startApiStub() throws IOException {
        if (stub == null) {
            stub = new ApiStub(0);
            System.setProperty("api.url", "http://127.0.0.1:" + stub.getPort() + "/");
        }
    }

    @Before
    public void clearStub() {
        // The server is static and outlives each test, so its records are emptied here.
        stub.phones.clear();
        stub.purchases.clear();
    }

    private static void signIn(String userId, String phone, String name, String email) {
        // Mode 0 is MODE_PRIVATE, the same file MyApplication reads, and commit writes at once, so
        // the values are in place before the screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFS_NAME, 0).edit()
                .putString(MyApplication.USER_ID, userId).putString(MyApplication.USER_PHONE, phone)
                .putString(MyApplication.USER_NAME, name).putString(MyApplication.USER_EMAIL, email).commit();
    }

    private static Intent payment(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("planId", "p1").putExtra("planPrice", "199").putExtra("userPhone", "9876543210")
                .putExtra("redirectUrl", GATEWAY).putExtra("successUrl", "https://pay.example/done");
    }

    private static <T extends android.app.Activity> T start(Class<T> screen) {
        // setup takes the screen through create, start and resume, so its startup work has run by
        // the time it is returned.
        return Robolectric.buildActivity(screen, payment(screen)).setup().get();
    }

    /** Idles the main looper until the API's reply has been handled. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 passes of 25 ms, about five seconds. Each pass idles the main looper so the
        // HTTP client's posted callbacks run, and the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog enterPhone(String title, String phone) {
        // The screen asks with this alert when the user has no phone, and titles it with the
        // gateway name.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_number),
                shadowOf(alert).getMessage().toString());
        // The positive button opens a second dialog holding the number field and the continue
        // button; idling lets it show before it is looked up.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_number)).setText(phone);
        dialog.findViewById(R.id.btnContinue).performClick();
        // Returned so a test can try another number in the same dialog.
        return dialog;
    }

    private static void clickAlert(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to leave without making payment?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void razorpayLoadsGatewayAndRecordsPurchaseOnSuccessPage() throws Exception {
        signIn("7", "9876543210", "Asha", "asha@example.com");
        RazorPayActivity activity = start(RazorPayActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // mob follows the saved phone; the phone test shows it differs from the userPhone extra.
        // name and email come from the preferences, and return_url is successUrl, percent-encoded.
        assertEquals(GATEWAY + "?mob=9876543210&name=Asha&email=asha@example.com&amount=MTk5"
                + "&return_url=https%3A%2F%2Fpay.example%2Fdone", shadowOf(webView).getLastLoadedUrl());

        // Finishing a page whose address contains razorpay/success records the purchase; the
        // screen closes only after the server accepts it, hence the wait.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://pay.example/razorpay/success");
        await(activity::isFinishing);
        Map<String, String> purchase = stub.purchases.get(0);
        assertEquals("p1", purchase.get("plan_id"));
        // Only the rzp_ prefix is fixed; the rest of the id varies.
        assertTrue(purchase.get("payment_id").startsWith("rzp_"));
        assertEquals("Razorpay Android", purchase.get("payment_gateway"));
    }

    @Test
    public void leavingRazorpayGoesBackThenAsks() {
        signIn("7", "9876543210", "", "");
        RazorPayActivity activity = start(RazorPayActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // Two history entries make canGoBack true for the first press only.
        shadowOf(webView).pushEntryToHistory(GATEWAY);
        shadowOf(webView).pushEntryToHistory(GATEWAY + "/card");

        activity.onBackPressed();
        // The first back press steps the WebView back instead of asking.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // Now at the first entry, there is nowhere to go back, so the leave prompt appears; No
        // keeps the screen open.
        activity.onBackPressed();
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The toolbar's up button shows the same prompt, and Yes closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneNumberIsAskedSavedAndThenPaymentOpens() throws Exception {
        signIn("7", "", "", "");
        RazorPayActivity activity = start(RazorPayActivity.class);
        enterPhone("Razorpay", "9123456789");

        // The number is saved locally only after the server accepts it, and the server files it
        // under user 7.
        await(() -> "9123456789".equals(MyApplication.getInstance().getUserPhone()));
        assertEquals("9123456789", stub.phones.get("7"));
        // The gateway opens only after a delay, so the clock is moved a second ahead before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(GATEWAY + "?mob=9123456789&"));

        // Signing in again clears the phone saved above, so the Sabpaisa screen asks as well.
        signIn("7", "", "", "");
        SabpaisaWebview sabpaisa = start(SabpaisaWebview.class);
        enterPhone("Sabpaisa", "9123456789");
        await(() -> "9123456789".equals(MyApplication.getInstance().getUserPhone()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sabpaisa opens the gateway as a started activity rather than in a WebView, and by then
        // the phone dialog has been dismissed.
        assertTrue(shadowOf(sabpaisa).getNextStartedActivity().getDataString().startsWith(GATEWAY + "?mob=9123456789&"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sabpaisaOpensGatewayInCustomTabAndKeepsPendingPayment() {
        signIn("7", "9876543210", "", "");
        SabpaisaWebview activity = start(SabpaisaWebview.class);

        Intent tab = shadowOf(activity).getNextStartedActivity();
        // The gateway opens through an ACTION_VIEW intent rather than inside the app.
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(GATEWAY + "?mob=9876543210&name=Customer&customer_name=Customer&email=user%40example.com"
                + "&amount=MTk5&return_url=https%3A%2F%2Fpay.example%2Fdone", tab.getDataString());
        // The plan is kept in sabpaisa_payment_prefs so it is still known when the return link
        // comes back.
        assertEquals("p1", activity.getSharedPreferences("sabpaisa_payment_prefs", 0).getString("planId", null));
    }

    @Test
    public void sabpaisaReturnLinkRecordsPurchaseOnRunningScreen() throws Exception {
        signIn("7", "9876543210", "", "");
        ActivityController<SabpaisaWebview> controller =
                Robolectric.buildActivity(SabpaisaWebview.class, payment(SabpaisaWebview.class)).setup();
        // The gateway returns through this custom-scheme link, which carries the status and the
        // payment id as path segments.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bulbultvapp://payment-result-sabpaisa/SUCCESS/sp_42"));
        // The manifest must route this link to SabpaisaWebview, or the result would never reach
        // the screen.
        assertEquals(SabpaisaWebview.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        // newIntent hands the link to the screen that is already running.
        controller.newIntent(link);
        assertEquals("Payment Successful", ShadowToast.getTextOfLatestToast());
        // The screen closes at once, without waiting for the server, and the pending plan is
        // cleared.
        assertTrue(controller.get().isFinishing());
        assertTrue(controller.get().getSharedPreferences("sabpaisa_payment_prefs", 0).getAll().isEmpty());
        // The purchase is still posted after the screen closes, so the test waits for the server
        // to receive it.
        await(() -> !stub.purchases.isEmpty());
        assertEquals("p1", stub.purchases.get(0).get("plan_id"));
        // payment_id is taken from the link's last path segment.
        assertEquals("sp_42", stub.purchases.get(0).get("payment_id"));
        assertEquals("Sabpaisa Android", stub.purchases.get(0).get("payment_gateway"));
    }

    @Test
    public void transactionRecordsPurchaseOfSignedInUserAndCloses() throws Exception {
        signIn("7", "9876543210", "", "");
        RazorPayActivity activity = start(RazorPayActivity.class);

        // Empty coupon code and percentage go out as empty strings; the server does not require
        // them.
        new Transaction(activity).purchasedItem("p2", "pay_9", "Test Gateway", "", "");
        await(activity::isFinishing);
        // The toast shows the server's own msg text.
        assertEquals("Payment recorded successfully", ShadowToast.getTextOfLatestToast());
        Map<String, String> purchase = stub.purchases.get(0);
        assertEquals("7", purchase.get("user_id"));
        assertEquals("p2", purchase.get("plan_id"));
        assertEquals("pay_9", purchase.get("payment_id"));
        assertEquals("Test Gateway", purchase.get("payment_gateway"));
    }

    @Test
    public void phoneDialogRejectsEmptyAndInvalidNumbers() {
        signIn("7", "", "", "");
        start(RazorPayActivity.class);
        // An empty number is refused on the device with a toast, and nothing is sent.
        Dialog dialog = enterPhone("Razorpay", "");
        assertEquals("please enter phone number.", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editText_number)).setText("call me");
        dialog.findViewById(R.id.btnContinue).performClick();
        assertEquals("please enter valid phone number.", ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the server.
        assertTrue(stub.phones.isEmpty());
    }

    @Test
    public void rejectedRepliesAreShownAndNothingIsKept() throws Exception {
        // With no user id, the server rejects the phone update with a message naming the missing
        // field.
        signIn("", "", "", "");
        SabpaisaWebview sabpaisa = start(SabpaisaWebview.class);
        enterPhone("Sabpaisa", "9123456789");
        await(() -> "user_id is missing".equals(ShadowToast.getTextOfLatestToast()));
        // After the rejection the stored phone stays empty and the gateway is never opened.
        assertEquals("", MyApplication.getInstance().getUserPhone());
        assertNull(shadowOf(sabpaisa).getNextStartedActivity());

        signIn("", "9876543210", "", "");
        RazorPayActivity razorpay = start(RazorPayActivity.class);
        new Transaction(razorpay).purchasedItem("p1", "pay_1", "Razorpay Android", "", "");
        // The second toast is the purchase's rejection; counting toasts tells it apart from the
        // earlier phone rejection, which has the same text.
        await(() -> "user_id is missing".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);
        // A success value of 0 leaves the screen open.
        assertFalse(razorpay.isFinishing());
        assertTrue(stub.purchases.isEmpty());
    }

    @Test
    public void failedPaymentsCloseWithoutRecording() {
        signIn("7", "9876543210", "", "");
        RazorPayActivity razorpay = start(RazorPayActivity.class);
        WebView webView = razorpay.findViewById(R.id.webView);
        // A finished page containing razorpay/failed closes the screen at once, without a server
        // call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://pay.example/razorpay/failed");
        assertTrue(razorpay.isFinishing());

        // Both link shapes, with the status as a path segment or as a status query parameter, are
        // treated as failure.
        for (String link : new String[]{"bulbultvapp://payment-result-sabpaisa/failed",
                "bulbultvapp://payment-result-sabpaisa?status=failed&payment_id=sp_1"}) {
            SabpaisaWebview sabpaisa = Robolectric.buildActivity(SabpaisaWebview.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());
            assertTrue(sabpaisa.isFinishing());
        }
        assertTrue(stub.purchases.isEmpty());
    }
}
