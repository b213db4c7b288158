/*
 * Feeds canned JSON replies straight into each payment query's onParse, without a network, and
 * records which listener callback fires. The callbacks land in mCalls in order, and each test
 * compares the whole sequence, so every reply's outcome is checked by its position. The @Before
 * method only prepares the device and selects a taxi service. Each test builds its own query with
 * an anonymous listener that writes into mCalls, and for the stored-card check also into a local
 * list.
 */
package org.ta.easy.queries.payment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Screens;
import org.ta.easy.instances.PayCardCustomParameter;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The answers J21 rests on: pay_order, get_rivhit_card, add_rivhit_card and get_payment_token. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAnswersTest {

    /**
     * JUnit creates a new instance for each test, so mCalls starts empty in every test.
     */
    private final List<String> mCalls = new ArrayList<>();

    /** The service the app has chosen, so that each query goes to the local server. */
    @Before
    public void service() throws Exception {
        Screens.device();
        TaxiService.getInstance().changeTaxi(new TaxiService(new JSONObject(
                "{\"ip\":\"taxi1.example\",\"id_taxi\":1,\"ip_http\":\"https://\"}")));
    }

    @Test
    public void payOrder() {
        PayOrder query = new PayOrder(101, "nonce", new PayOrder.OnPayListener() {
            @Override
            public void onSuccess(boolean evaluate) {
                mCalls.add("paid " + evaluate);
            }

            @Override
            public void onError(ServerFails fails) {
                mCalls.add(fails.name());
            }

            @Override
            public void onWeb(String url) {
                mCalls.add("web " + url);
            }
        });
        // The first reply gives two entries, "paid true" and "web " with an empty URL. A success
        // also passes an empty address to onWeb, and evaluate counts as true when it is absent.
        query.onParse("{\"pay_order\":{\"status\":1,\"error\":0}}", 200);
        query.onParse("{\"pay_order\":{\"status\":1,\"evaluate\":false}}", 200);
        // Status 0 with no error code still counts as paid, followed by onWeb with the bank URL.
        query.onParse("{\"pay_order\":{\"status\":0,\"error\":0,\"url\":\"https://bank/p\"}}", 200);
        // A nonzero error code gives PAY_ERROR. A reply without the pay_order key gives
        // SERVER_ERROR.
        query.onParse("{\"pay_order\":{\"status\":0,\"error\":12}}", 200);
        query.onParse("{\"pay\":{}}", 200);
        assertEquals("[paid true, web , paid false, web , paid true, web https://bank/p, PAY_ERROR, SERVER_ERROR]",
                mCalls.toString());
    }

    @Test
    public void storedCardCheck() throws Exception {
        List<PayCardCustomParameter> form = new ArrayList<>();
        HebrewCardAvailable query = new HebrewCardAvailable(new HebrewCardAvailable.OnCardAvailableListener() {
            @Override
            public void onSuccess() {
                mCalls.add("stored");
            }

            @Override
            public void onCheck() {
                mCalls.add("check");
            }

            @Override
            public void onCardEmpty(PayCardCustomParameter parameter) {
                form.add(parameter);
            }

            @Override
            public void onError(ServerFails err) {
                mCalls.add(err.name());
            }
        });
        // Each of the five replies adds one entry, in order: status 1 gives "check", status 2
        // gives "stored", error 5 gives CLIENT_UNKNOWN, and both status 0 and a null answer give
        // SERVER_ERROR. The status 2 reply is the only one with credit_box_token, and it also
        // fills the form.
        query.onParse("{\"get_rivhit_card\":{\"status\":1}}", 200);
        query.onParse("{\"get_rivhit_card\":{\"status\":2,\"credit_box_token\":\"box\",\"is_test\":true,\"verification_id\":42}}", 200);
        query.onParse("{\"get_rivhit_card\":{\"status\":-1,\"error\":5}}", 200);
        query.onParse("{\"get_rivhit_card\":{\"status\":0}}", 200);
        query.onParse("{\"get_rivhit_card\":null}", 200);
        assertEquals("[check, stored, CLIENT_UNKNOWN, SERVER_ERROR, SERVER_ERROR]", mCalls.toString());
        assertEquals("box", form.get(0).getToken());
        assertEquals(42, form.get(0).getId());
        // is_test set to true selects the test host for the card form. Without is_test, the
        // production host below is used.
        assertEquals("testpci.rivhit.co.il", form.get(0).getUrl().build().getHost());

        PayCardCustomParameter production = new PayCardCustomParameter(new JSONObject("{\"credit_box_token\":\"box\",\"verification_id\":7}"));
        assertEquals("pci.rivhit.co.il", production.getUrl().build().getHost());
        assertFalse(production.isEmpty());
        // A parameter counts as empty when either the token or the verification id is missing.
        assertTrue(new PayCardCustomParameter(new JSONObject("{\"credit_box_token\":\"box\"}")).isEmpty());
        assertTrue(new PayCardCustomParameter(new JSONObject("{\"verification_id\":7}")).isEmpty());
    }

    @Test
    public void cardRegistrationIsKeptOnlyWhenTheTaxiServiceKeepsIt() throws Exception {
        PayCardCustomParameter parameter = new PayCardCustomParameter(new JSONObject("{\"credit_box_token\":\"box\",\"is_test\":true,\"verification_id\":42}"));
        // Each of the three replies gets a fresh query, so each one adds exactly one entry to the
        // expected list.
        for (String reply : new String[]{"{\"add_rivhit_card\":{\"status\":1}}", "{\"add_rivhit_card\":{\"status\":-1,\"error\":10}}", "{}"}) {
            HebrewCardCreate query = new HebrewCardCreate(parameter, new JSONObject(), new HebrewCardCreate.OnCardCreateListener() {
                @Override
                public void onSuccess() {
                    mCalls.add("kept");
                }

                @Override
                public void onBegin() {
                }

                @Override
                public void onError(ServerFails err) {
                    mCalls.add(err.name());
                }
            });
            // The card processor's answer, with Status 0 and a Token, is parsed first and adds no
            // entry. Only the taxi service's reply after it decides the outcome.
            query.onParse("{\"Status\":0,\"Token\":\"t\"}", 200);
            query.onParse(reply, 200);
        }
        // Status 1 means the card is kept, error 10 gives CARD_INVALID, and an empty object gives
        // SERVER_ERROR.
        assertEquals("[kept, CARD_INVALID, SERVER_ERROR]", mCalls.toString());
    }

    @Test
    public void braintreeToken() {
        BraintreePaymentToken2 query = new BraintreePaymentToken2(new BraintreePaymentToken2.OnBraintreePaymentTokenListener() {
            @Override
            public void onSuccess(String token) {
                mCalls.add("token " + token);
            }

            @Override
            public void onError(ServerFails err) {
                mCalls.add(err.name());
            }
        });
        // A status 1 reply passes the token to onSuccess. Error 9 gives BRAINTREE_ERROR, and a
        // null payment_token gives SERVER_ERROR.
        query.onParse("{\"payment_token\":{\"status\":1,\"token\":\"abc\"}}", 200);
        query.onParse("{\"payment_token\":{\"status\":-1,\"error\":9}}", 200);
        query.onParse("{\"payment_token\":null}", 200);
        assertEquals("[token abc, BRAINTREE_ERROR, SERVER_ERROR]", mCalls.toString());
    }
}
