package org.ta.easy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.menu.TripsListActivity2;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.view.SwitchPriceView;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

/**
 * Order confirmation: the route (edit, remove, add a stop), tariff and extra services, pre-order
 * time, proposed price, payment type, bonuses, comment and a chosen car. "Order" creates the
 * order and opens the waiting screen. The order shown is Order.getInstance(), which the map
 * screens fill; a route from the trips history (TRIPS_ROADS_LIST) starts a new order with it.
 */
public class OrderActivity extends BaseActivity implements FOrderConfirmView {

    private PresenterOrderConfirm presenter;
    private Order mOrder;
    /**
     * Road index handed to MapAddressEdit; the size of the road means a new stop.
     */
    private int mEditIndex;

    private RecyclerAddressListAdapter mAdapter;
    private TextView mTariff, mPreOrderTime, mCost, mDistance, mDiscount, mBonusInfo;
    private View mPreOrder, mPreOrderNow, mBonusContainer, mProposeContainer, mProgress, mPayCard;
    private SwitchPriceView mPriceView;
    private EditText mComment;
    private Button mChooseCar, mAction;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_order;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrder = Order.getInstance();

        // Ordering a trip from the history again: a new order over that trip's route.
        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState == null && bundle != null && bundle.containsKey(TripsListActivity2.BUNDLE_TRIPS_LIST)) {
            ArrayList<AddressPush> road = bundle.getParcelableArrayList(TripsListActivity2.BUNDLE_TRIPS_LIST);
            mOrder.cleanAll();
            if (road != null) mOrder.setRoad(new ArrayList<>(road));
        }

        presenter = new PresenterOrderConfirm(this);
        initView();
        presenter.doStart(TaxiService.getInstance(), getCurrentSettings(), mOrder, savedInstanceState == null);
    }

    private void initView() {
        TaxiServiceSettings settings = getCurrentSettings();

        RecyclerView list = findViewById(R.id.address_list);
        mAdapter = new RecyclerAddressListAdapter(this);
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position != RecyclerView.NO_POSITION) openEditPoint(position);
            }
        });
        mAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View v, int position, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.address_edit:
                        openEditPoint(position);
                        break;
                    case R.id.address_remove:
                        // The pick-up point is the last one that stays.
                        mAdapter.onItemDismiss(position, 1);
                        mOrder.setRoad(new ArrayList<>(mAdapter.getData()));
                        presenter.doCalculatePrice();
                        break;
                }
            }
        });
        findViewById(R.id.add_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditPoint(mOrder.getRoad().size());
            }
        });

        mTariff = findViewById(R.id.tariff);
        mTariff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.doOpenTariffsSelection();
            }
        });

        mPreOrder = findViewById(R.id.pre_order);
        mPreOrderTime = findViewById(R.id.pre_order_time);
        mPreOrderTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.doOpenDatePicker(mOrder.getPreOrderTime());
            }
        });
        mPreOrderNow = findViewById(R.id.pre_order_now);
        mPreOrderNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.doSetNowData();
            }
        });

        // Cash is always offered; cashless when the service takes cards in the app; the card
        // option as long as doHideUsesVisa does not hide it.
        findViewById(R.id.pay_cashless).setVisibility(settings.isCardPayEnable() ? View.VISIBLE : View.GONE);
        mPayCard = findViewById(R.id.pay_card);
        RadioGroup payment = findViewById(R.id.payment_type);
        switch (mOrder.getPaymentType()) {
            case CASHLESS:
                payment.check(R.id.pay_cashless);
                break;
            case PAY_CARD:
                payment.check(R.id.pay_card);
                break;
            default:
                payment.check(R.id.pay_cash);
        }
        payment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.pay_cashless:
                        mOrder.setPaymentType(PaymentType.CASHLESS);
                        break;
                    case R.id.pay_card:
                        mOrder.setPaymentType(PaymentType.PAY_CARD);
                        break;
                    default:
                        mOrder.setPaymentType(PaymentType.CASH);
                }
                presenter.doCalculatePrice();
            }
        });

        mBonusContainer = findViewById(R.id.bonus_container);
        mBonusContainer.setVisibility(settings.isUseBonusSystem() ? View.VISIBLE : View.GONE);
        mBonusInfo = findViewById(R.id.bonus_info);
        CheckBox useBonus = findViewById(R.id.use_bonus);
        useBonus.setChecked(mOrder.isUseBonus());
        useBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOrder.setUseBonus(isChecked);
                presenter.doCalculatePrice();
            }
        });

        mProposeContainer = findViewById(R.id.propose_container);
        mPriceView = findViewById(R.id.propose_price);
        mPriceView.setTextFormatter(new SwitchPriceView.TextFormatter() {
            @Override
            public String format(float n) {
                return String.format(Locale.getDefault(), "%.2f %s", n, TaxiService.getInstance().getCurrency());
            }
        });

        mComment = findViewById(R.id.comment);

        mChooseCar = findViewById(R.id.choose_car);
        mChooseCar.setVisibility(settings.isCarSelectAvailable() ? View.VISIBLE : View.GONE);
        mChooseCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderActivity.this, ChoiceCar.class)
                        .putExtra(ChoiceCar.BUNDLE_POSITION, mOrder.getRoad(0).getLatitudeLongitude())
                        .putExtra(ChoiceCar.BUNDLE_ORDER, mOrder);
                startActivityForResult(intent, ChoiceCar.REQUEST_CODE_OK);
            }
        });

        mCost = findViewById(R.id.cost);
        mDistance = findViewById(R.id.distance);
        mDiscount = findViewById(R.id.discount);
        mProgress = findViewById(R.id.progress);

        mAction = findViewById(R.id.btnAction);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrder.isRoadEmpty()) {
                    Toasty.error(OrderActivity.this, R.string.please_add_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                mAction.setEnabled(false);
                String comment = mComment.getText().toString();
                mOrder.setComment(comment);
                // 0 sends no proposed price.
                double price = mProposeContainer.getVisibility() == View.VISIBLE ? mPriceView.getCurrentValue() : 0;
                presenter.doActionCreateOrder(price, comment);
            }
        });
    }

    private void openEditPoint(int index) {
        mEditIndex = index;
        startActivityForResult(new Intent(this, MapAddressEdit.class)
                .putExtra(BaseMapActivity.BUNDLE_EDIT_INDEX, index), MapAddressEdit.REQUEST_CODE_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;

        switch (requestCode) {
            case MapAddressEdit.REQUEST_CODE_OK:
                AddressPush address = data.getParcelableExtra(MapAddressEdit.BUNDLE_RESULT);
                if (address != null) {
                    mOrder.setItem(mEditIndex, address);
                    doUpdateAddressList(mOrder.getRoad());
                    presenter.doCalculatePrice();
                }
                break;
            case ChoiceCar.REQUEST_CODE_OK:
                Order order = data.getParcelableExtra(ChoiceCar.BUNDLE_RESULT);
                if (order != null) {
                    mOrder.setIdCar(order.getIdCar());
                    mChooseCar.setText(getString(R.string.order_car_chosen, order.getIdCar()));
                }
                break;
        }
    }

    @Override
    public void doUpdateAddressList(List<AddressPush> listRoad) {
        mAdapter.setDataChanged(listRoad);
    }

    @Override
    public void doPreOrderFieldVisible(boolean visible) {
        mPreOrder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The time shown is the one the order keeps and sends.
     */
    @Override
    public void doInsertPreOrderToField(PreOrderTime preOrderTime) {
        mOrder.setPreOrderTime(preOrderTime);
        if (preOrderTime.isPreOrder()) {
            mPreOrderTime.setText(String.format(Locale.getDefault(), "%02d.%02d.%04d %02d:%02d",
                    preOrderTime.getDay(), preOrderTime.getMonth(), preOrderTime.getYear(),
                    preOrderTime.getHour(), preOrderTime.getMinute()));
            mPreOrderNow.setVisibility(View.VISIBLE);
        } else {
            mPreOrderTime.setText(R.string.order_now);
            mPreOrderNow.setVisibility(View.GONE);
        }
    }

    @Override
    public void doHideUsesVisa(Boolean hide) {
        mPayCard.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide && mOrder.getPaymentType() == PaymentType.PAY_CARD)
            ((RadioGroup) findViewById(R.id.payment_type)).check(R.id.pay_cash);
    }

    /**
     * A date picker, then a time picker; the month is 1-based on both sides.
     */
    @Override
    public void doDatePickerShow(final PresenterOrderConfirm presenterOrderConfirm, int year, int month, int day) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                presenterOrderConfirm.doSaveSelectedDate(y, m + 1, d);
                Calendar time = Calendar.getInstance();
                time.add(Calendar.MINUTE, 30);
                new TimePickerDialog(OrderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        presenterOrderConfirm.doSaveSelectedTime(hour, minute);
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(OrderActivity.this)).show();
            }
        }, year, month - 1, day).show();
    }

    /**
     * discount is the discount's value, or -1 without one (then noDiscount is true); fixPrice
     * tells a fixed amount from a percentage.
     */
    @Override
    public void doInsertCalculateInformation(boolean fixPrice, boolean noDiscount, double cost, String distance, double discount) {
        String currency = TaxiService.getInstance().getCurrency();
        mCost.setText(String.format(Locale.getDefault(), "%.2f %s", cost, currency));
        mDistance.setText(formatDistance(distance));
        if (!noDiscount && discount > 0) {
            String value = fixPrice ? String.format(Locale.getDefault(), "%.0f %s", discount, currency)
                    : String.format(Locale.getDefault(), "%.0f%%", discount);
            mDiscount.setText(getString(R.string.order_discount, value));
            mDiscount.setVisibility(View.VISIBLE);
        } else {
            mDiscount.setVisibility(View.GONE);
        }
    }

    private String formatDistance(String distance) {
        return String.format("%s %s", distance, TaxiService.getInstance().getMeasure(this));
    }

    @Override
    public void doInsertCommentToField(String comment) {
        mComment.setText(comment);
    }

    @Override
    public void doOrderAction(OrderAction action) {
        switch (action) {
            case OPEN_ORDER:
                Intent intent = new Intent(this, SwitchMapOrderWaiting.class)
                        .putExtra(MapOrderWaiting2.BUNDLE_KEY_ORDER, mOrder)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case FAIL_ORDER:
                mAction.setEnabled(true);
                break;
        }
    }

    @Override
    public void doSwitchVisibilityProgressBar(int visibility) {
        mProgress.setVisibility(visibility);
    }

    @Override
    public void doProposePriceLimit(boolean isPropose, double priceMin, double priceMax, double defaultPrice, double step) {
        mProposeContainer.setVisibility(isPropose ? View.VISIBLE : View.GONE);
        if (isPropose) {
            mPriceView.setMin((float) priceMin);
            mPriceView.setMax((float) priceMax);
            mPriceView.setIncrease((float) step);
            mPriceView.setCurrentValue((float) defaultPrice);
        }
    }

    @Override
    public void doFillTariffName(Tariffs.Tariff tariff) {
        if (tariff != null) {
            mTariff.setText(tariff.getName());
            mTariff.setEnabled(true);
        } else {
            mTariff.setText(R.string.no_tariffs);
            mTariff.setEnabled(false);
        }
    }

    @Override
    public void doInsertBonusToField(double bonusBalance, double bonusMax, double bonusMin, double bonusRate) {
        mBonusInfo.setText(getString(R.string.order_bonus_info, formatBonus(bonusBalance),
                formatBonus(bonusMin), formatBonus(bonusMax), formatBonus(bonusRate)));
    }

    private String formatBonus(double value) {
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    @Override
    public void doCalculationDistanceError() {
        mDistance.setText(R.string.order_distance_error);
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }

    @Override
    public void setOrder(Order order) {
        mOrder = order;
    }
}
