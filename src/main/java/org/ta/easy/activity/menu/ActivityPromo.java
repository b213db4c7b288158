/*
 * Lets the user redeem a promo code. The typed code is sent, together with the current taxi
 * service and client, in a bonuses-by-promo request, and the result updates this screen. On
 * success the awarded amount is shown in green, and the field and button are hidden so the code
 * cannot be submitted again. On a known failure code a long error toast explains why.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.BonusesByPromo;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

public class ActivityPromo extends BaseActivity {

    private EditText promoField;
    private TextView promoText;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        promoField = findViewById(R.id.promoField);
        promoText = findViewById(R.id.promoText);
        button = findViewById(R.id.btnAction);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is sent exactly as typed, even when empty; nothing is trimmed or
                // validated here.
                String promo = promoField.getText().toString();
                getBonuses(promo);
            }
        });
    }

    public void getBonuses(String promo){

        new BonusesByPromo(new Options(TaxiService.getInstance(), ClientModel.getInstance()), promo,
                new BonusesByPromo.OnPromoTaskListener() {
                    @Override
                    public void onSuccess(String amount) {
                        // Joins two string resources around the server's amount with single
                        // spaces. For example, amount "50" gives the get-bonuses text, then 50,
                        // then the bonuses word.
                        promoText.setText(String.format("%1$s %2$s %3$s",
                                getString(R.string.get_bonuses_text),
                                amount,
                                getString(R.string.bonuses)
                        ));

                        promoText.setTextColor(getResources().getColor(R.color.md_green_500));

                        button.setEnabled(false);
                        promoField.setVisibility(TextView.GONE);
                        button.setVisibility(TextView.GONE);

                    }
                    @Override
                    public void onFailed(String error) {
                        // Failure codes arrive as strings: "-1" means the code does not exist,
                        // "-2" that it was already used, and "-3" a general promo error. Any other
                        // value shows nothing.
                        switch (error){
                            case "-1":
                                Toasty.error(getBaseContext(),R.string.promo_not_exists,Toast.LENGTH_LONG).show();
                                break;
                            case "-2":
                                Toasty.error(getBaseContext(),R.string.promo_is_used,Toast.LENGTH_LONG).show();
                                break;
                            case "-3":
                                Toasty.error(getBaseContext(),R.string.promo_error,Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                    @Override
                    public void onError(ServerFails serverFails) {

                    }

                });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_promo;
    }
}
