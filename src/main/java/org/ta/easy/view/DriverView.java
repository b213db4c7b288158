package org.ta.easy.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wajahatkarim3.easyflipview.EasyFlipView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.view.widget.AutoScrollableTextView;

public class DriverView extends LinearLayout {
  private Timer mTimer;
  private EasyFlipView mFlipView;

  public DriverView(Context context) {
    this(context,null);
  }

  public DriverView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // The layout is inflated into this view, so the ids looked up below come from it.
    inflate(getContext(), R.layout.dialog_car_confirm,this);
  }

  /**
   * Each call looks up the views again and starts the flip timer again.
   */
  public void setDriverInfo(Driver driverInfo) {
    AutoScrollableTextView driver = findViewById(R.id.driver);
    driver.setText(driverInfo.getDriverName());

    TextView model = findViewById(R.id.model);
    model.setText(driverInfo.getModelCar());

    TextView color = findViewById(R.id.color);
    color.setText(driverInfo.getColor());

    TextView number = findViewById(R.id.number);
    number.setText(driverInfo.getNumber());

    TextView callNumber = findViewById(R.id.call_number);
    callNumber.setText(driverInfo.getCallsign());

    EasyFlipView view = findViewById(R.id.flip_view);
    setAutoFlip(view);
  }

  public CircleImageView viewDriverPhoto(){
    return findViewById(R.id.photo_driver);
  }

  public CircleImageView viewCarPhoto(){
    return findViewById(R.id.photo_car);
  }

  private void setAutoFlip(final EasyFlipView view) {
    // The Timer thread cannot touch views, so each tick posts the flip to the main looper: the
    // first comes at once, then one every 4.5 s. A later call replaces the running timer.
    if (mTimer != null) mTimer.cancel();
    mFlipView = view;
    mTimer = new Timer();
    mTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            view.flipTheView(true);
          }
        });
      }
    }, 0,  4500L);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A view shown again flips again once its timer was stopped on detach.
    if (mTimer == null && mFlipView != null) setAutoFlip(mFlipView);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (mTimer != null) mTimer.cancel();
    mTimer = null;
    super.onDetachedFromWindow();
  }
}
