/*
 * Collects a star rating and a comment for a finished order, sends them to the server, and then
 * returns to the pickup map with the shared order cleared. onCreate reads the order id and goes
 * straight to the pickup map unless it is positive. With a positive id, it loads that order's
 * history to fill the ride header, and shows an empty placeholder when nothing comes back or the
 * request fails. evaluateDo shows a progress dialog and requires a comment for ratings below four.
 * It then sends the rating and leaves only on a zero error code.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aurelhubert.simpleratingbar.SimpleRatingBar;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.EvaluateDriver;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.RideInfoInstanceView;

public class EvaluateActivity extends BaseActivity {
    /**
     * Key of the int extra that holds the id of the order being rated.
     */
    public static final String BUNDLE_KEY_EVALUATE = "evaluate_order_id";
    private EvaluateDriver.Evaluate mEvaluate;
    private ProgressDialog mProgressDialog;
    private EditText comment;
    private SimpleRatingBar mRatingBar;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_evaluate;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1, so a missing extra fails the positive-id check below.
        int orderId = -1;
        Bundle bundle = getIntent().getExtras();
        if ((bundle != null) && bundle.containsKey(BUNDLE_KEY_EVALUATE))
            orderId = bundle.getInt(BUNDLE_KEY_EVALUATE);

        if (orderId > 0) {
            // Holds the order id; the comment and the rate are filled in later by evaluateDo
            // before sending.
            mEvaluate = new EvaluateDriver.Evaluate(orderId);
            initView();

            // Created before the request so that the history callback can fill it.
            final RideInfoInstanceView info = new RideInfoInstanceView(EvaluateActivity.this);

            // The placeholder shows until the history reply arrives.
            showHeaderContent(false);

            new HistoryList(orderId, new HistoryList.OnHistoryListListener() {
                @Override
                public void onSuccess(List<History> list, List<Driver> drivers) {
                    if ((list != null) && list.size() > 0) {
                        showHeaderContent(true);
                        // Only the first history entry is shown; the drivers list is not used.
                        info.updateInfo(list.get(0));
                    } else {
                        showHeaderContent(false);
                    }
                }

                @Override
                public void withoutHistory() {
                    showHeaderContent(false);
                }

                @Override
                public void onError(ServerFails serverFails) {
                    serverFails.showError(getBaseContext());
                    showHeaderContent(false);
                }
            });
        } else {
            openMain();
        }
    }

    /**
     * INVISIBLE keeps the hidden block's space in the layout, so switching between the two does
     * not move the rest of the screen.
     */
    private void showHeaderContent(boolean showContent) {
        LinearLayout rideContent = (LinearLayout) findViewById(R.id.ride_content);
        LinearLayout emptyContent = (LinearLayout) findViewById(R.id.empty_content);

        if (showContent) {

            rideContent.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.INVISIBLE);
        } else {
            emptyContent.setVisibility(View.VISIBLE);
            rideContent.setVisibility(View.INVISIBLE);
        }
    }

    private void initView() {
        comment = (EditText) findViewById(R.id.comment);
        mRatingBar = (SimpleRatingBar) findViewById(R.id.evaluate);
        // The progress dialog cannot be closed by a touch outside it, so it stays up until a reply
        // or a validation failure dismisses it.
        mProgressDialog = new ProgressDialog(EvaluateActivity.this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.send_evaluate));
    }

    public void evaluateDo(View view) {
        mProgressDialog.show();

        int rate = mRatingBar.getRating();

        // For example, a rating of 3 with an empty comment shows a hint, focuses the field, hides
        // the progress dialog and sends nothing; a rating of 4 or 5 is sent even with an empty
        // comment.
        if (rate < 4) {
            if (comment.getText() == null || comment.getText().length() <= 0) {
                Toasty.info(EvaluateActivity.this, R.string.leave_your_comment, Toast.LENGTH_LONG).show();
                comment.requestFocus();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                return;
            }
        }

        mEvaluate.setComment(comment.getText().toString());
        mEvaluate.setRate(rate);


        new EvaluateDriver(
                new Options(TaxiService.getInstance(), ClientModel.getInstance()),
                mEvaluate,
                new EvaluateDriver.OnEvaluateOrderListener() {

                    @Override
                    public void onSuccess(int status, int error, String msg) {
                        // The server may refuse the rating (error > 0): say why and stay.
                        if (error != 0) {
                            onError(ServerFails.getWhichOne(error));
                            return;
                        }
                        // The progress dialog is closed before leaving, because openMain clears
                        // the task and this activity goes away.
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        openMain();
                    }

                    @Override
                    public void onError(ServerFails error) {
                        error.showError(getBaseContext());
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
    }

    private void openMain() {
        // Clears the shared order singleton, so that the next booking starts empty.
        Order.getInstance().cleanAll();
        Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
        // CLEAR_TASK together with NEW_TASK removes the whole back stack, so back cannot return to
        // the rating screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
