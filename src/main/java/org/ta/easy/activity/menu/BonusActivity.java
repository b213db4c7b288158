/*
 * Shows the client's bonus balance, its payment limits and the history of bonus entries, and lets
 * the user share an invite link. A bonuses request built from the current taxi service and client
 * reports back through separate callbacks for history, balance and limits, each filling its own
 * view. The request runs on every onStart and on each pull-to-refresh. The blocking progress
 * dialog is shown only once, in initView, so only the first load waits behind it.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Bonus;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.Bonuses;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.RecyclerBonusesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class BonusActivity extends BaseActivity {

    private TextView mBonusCount;
    private TextView mBonusExplain;
    private RecyclerBonusesListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Requesting in onStart rather than onCreate reloads the data each time the screen becomes
        // visible again, for example after returning from the share sheet.
        getRequestBonuses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {
            getShared();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        mBonusCount     = (TextView)findViewById(R.id.bonus_all);
        mBonusExplain   = (TextView)findViewById(R.id.bonus_explain);
        // pull-to-refresh reloads the bonuses
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRequestBonuses();
            }
        });

        // Shown only here; later reloads rely on the swipe indicator. Both callbacks that end a
        // request dismiss this dialog.
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.getting_bonuses));
        mProgressDialog.show();

        mAdapter = new RecyclerBonusesListAdapter(this);
        StatefulRecyclerView listView = findViewById(R.id.bonus_list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        listView.setLayoutManager(mAdapter.getLayoutManager());
        listView.setAdapter(mAdapter);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getShared();
            }
        });
    }

    public void getShared(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the service's promo link built from this client's invite code.
        sendIntent.putExtra(Intent.EXTRA_TEXT, TaxiService.getInstance().getPromoUri(ClientModel.getInstance().getInviteCode()));
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK starts the chosen sharing app in its own task.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendIntent);
    }

    private void getRequestBonuses() {

        new Bonuses(new Options(TaxiService.getInstance(), ClientModel.getInstance()), new Bonuses.OnBonusBalanceListener() {
            @Override
            public void onSuccessHistory(List<Bonus> bonuses) {
                // Only the history and error callbacks end the loading state; balance and limits
                // just update their own views.
                mAdapter.setDataChanged(bonuses);
                mProgressDialog.dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onBalance(double balance) {
                // The pattern #.## keeps at most two decimals and drops trailing zeros. For
                // example, 12.5 shows as 12.5, 7.0 as 7 and 3.14159 as 3.14.
                mBonusCount.setText(new DecimalFormat("#.##").format(balance));
            }

            @Override
            public void onLimits(double min, double max, boolean isPercentage) {
                int resPercentMaxText = R.string.bonus_payment_explain_max_percent;
                int resAbsoluteMaxText = R.string.bonus_payment_explain_max;
                int resPercentMinText = R.string.bonus_payment_explain_min_percent;
                int resAbsoluteMinText = R.string.bonus_payment_explain_min;
                int resTextMax = isPercentage ? resPercentMaxText : resAbsoluteMaxText;
                int resTextMin = isPercentage ? resPercentMinText : resAbsoluteMinText;

                // Limits are explained only when they are percentages and at least one is
                // positive, so the else branch always uses the percent strings.
                if ((min <= 0 && max <= 0) || !isPercentage) {
                    mBonusExplain.setVisibility(View.GONE);
                } else {
                    mBonusExplain.setVisibility(View.VISIBLE);
                    StringBuilder title = new StringBuilder();
                    // Each positive limit gets its own asterisk-prefixed line. For example, min 5
                    // and max 30 give two lines, while min 5 and max 0 give only the minimum line.
                    if (min > 0 && max > 0) {
                        title.append("*").append(getString(resTextMin, min))
                             .append("\n")
                             .append("*").append(getString(resTextMax, max));
                    } else if (min > 0 && max == 0) {
                        title.append("*").append(getString(resTextMin,  min));
                    } else if (min == 0 && max > 0) {
                        title.append("*").append(getString(resTextMax, max));
                    }
                    mBonusExplain.setText(title.toString());
                }
            }

            @Override
            public void onError(ServerFails serverFails) {
                // Every server failure shows the same no-bonuses toast, and the history already in
                // the list stays as it was.
                Toasty.error(getBaseContext(),R.string.no_bonuses,Toast.LENGTH_LONG).show();
                mProgressDialog.dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_bonus;
    }


}
