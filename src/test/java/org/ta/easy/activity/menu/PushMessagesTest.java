/*
 * Feeds tokens and pushes straight into the app's Firebase services and checks what reaches the
 * server, the notification manager, the message table and the screens. A new token must reach the
 * local server's client and a preference; a refreshed token from FirebaseInstanceId replaces it
 * and survives opening the map. Each notification-type push posts a notification whose content
 * intent opens the PushMessage dialog, while status and promo pushes are checked for what they
 * leave out. push() builds the data map, and its static counter gives every push a later time.
 */
package org.ta.easy.activity.menu;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.dialog.PushMessage;
import org.ta.easy.instances.Message;
import org.ta.easy.server.LocalServer;
import org.ta.easy.service.GcmInstanceIDListenerService;
import org.ta.easy.service.GcmInstanceMessageService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: a new push token reaches the server; pushes are stored, notified, and open to show them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void tokenAndTwoPushesOfOneService() {
        SignedIn.client();
        SignedIn.map();
        GcmInstanceMessageService messaging = Robolectric.buildService(GcmInstanceMessageService.class).create().get();
        messaging.onNewToken("token-1");
        assertTrue(Screens.until(() -> "token-1".equals(LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mPushToken)));
        // The token is also kept in settingService under the key messages.
        assertEquals("token-1", RuntimeEnvironment.getApplication().getSharedPreferences("settingService", 0).getString("messages", null));
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertTrue(Screens.until(() -> refreshed.equals(LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mPushToken)));
        // Opening the map again must not put the old token back at the server.
        SignedIn.map();
        assertEquals(refreshed, LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mPushToken);

        for (String text : new String[]{"Spring rides at -20% www.taxi1.example", "Rain tonight: book early"}) {
            messaging.onMessageReceived(push("1", "notification", text));
            Notification shown = notification();
            assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));
            // The dialog opens from the intent saved in the notification's pending intent, as a
            // tap would open it.
            PushMessage dialog = Screens.open(shadowOf(shown.contentIntent).getSavedIntent());
            // The dialog's texts must end with the push body followed by the continue button's
            // label.
            assertTrue(Screens.texts(dialog).endsWith("\n" + text + "\n" + dialog.getString(R.string.do_continue) + "\n"));
            dialog.findViewById(R.id.btnContinue).performClick();
            assertTrue(dialog.isFinishing());
        }
        List<Message> stored = Main.get(RuntimeEnvironment.getApplication()).getDBInstance().getMessages(0);
        assertEquals(2, stored.size());
        // getMessages(0) lists the newest first: the second push, one second later, is at index 0.
        assertEquals("Rain tonight: book early", stored.get(0).getMessage());

        // The short list sits at the bottom of the screen, the newest message lowest.
        Messages messages = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Messages.class));
        Screens.idle(100);
        RecyclerView list = messages.findViewById(R.id.list);
        View newest = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Rain tonight: book early", ((TextView) newest.findViewById(R.id.message)).getText().toString());
        // Position 0 is drawn lowest: its decorated bottom equals the list's height.
        assertEquals(list.getHeight(), list.getLayoutManager().getDecoratedBottom(newest));
    }

    @Test
    public void messageFromPushDataAndItsTable() {
        Map<String, String> data = new HashMap<>();
        // Empty data yields empty text and image, order 0, type -1 and no notification intent.
        Message empty = new Message(data, "Easy Taxi");
        assertEquals("", empty.getMessage());
        assertEquals("", empty.getImage());
        assertEquals(0, empty.getOrderId());
        assertEquals(-1, empty.getType());
        assertNull(empty.getNotificationIntent(RuntimeEnvironment.getApplication()));
        // Type status maps to 1 and promo to 2.
        assertEquals(1, new Message(push("2", "status", "x").getData(), "t").getType());
        assertEquals(2, new Message(push("2", "promo", "x").getData(), "t").getType());

        GcmInstanceMessageService messaging = Robolectric.buildService(GcmInstanceMessageService.class).create().get();
        messaging.onMessageReceived(push("2", "status", "Car 11 is on the way"));
        // A status push posts no notification; a promo push posts one without a content intent.
        assertNull(notification());
        messaging.onMessageReceived(push("2", "promo", "Invite a friend"));
        assertNull(notification().contentIntent);
        RemoteMessage open = push("2", "notification", "Open 24/7");
        messaging.onMessageReceived(open);
        // The same push delivered twice, with the same time, is stored once; its order id 7 comes
        // from the order field.
        messaging.onMessageReceived(open);
        List<Message> stored = Main.get(RuntimeEnvironment.getApplication()).getDBInstance().getMessages(0);
        assertEquals(1, stored.size());
        assertEquals("Open 24/7", stored.get(0).getMessage());
        assertEquals(7, stored.get(0).getOrderId());
    }

    /**
     * Shared by every push() call and never reset, so times keep rising across both tests.
     */
    private static int sTime = 1;

    /** A push of a taxi service as the push service hands it over, each a second later. */
    private static RemoteMessage push(String idTaxi, String type, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("id", idTaxi);
        data.put("type", type);
        data.put("body", body);
        data.put("order", "7");
        // For example, the first call gives the base plus 1000 ms and the next the base plus 2000
        // ms.
        data.put("time", String.valueOf(1700000000000L + 1000L * sTime++));
        return new RemoteMessage(data);
    }

    /** The push notification on the device, or null. */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 8888.
        return shadowOf(manager).getNotification(8888);
    }
}
