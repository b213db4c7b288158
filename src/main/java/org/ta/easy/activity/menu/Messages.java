/*
 * Lists messages in a recycler view with dividers and an empty-state view. When the intent carries
 * a Message under the extras key, only that one message is shown. Otherwise the list is read from
 * the app's local database through Main.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Message;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.RecyclerMessagesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class Messages extends BaseActivity {

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_messages;
    }

    /**
     * The same key string that PushMessage uses for its extra. A caller that passes a parcelable
     * Message here gets a one-item list instead of the stored messages.
     */
    public static final String BUNDLE_MESSAGE_KEY = "MESSAGE_KEY";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerMessagesListAdapter adapter = new RecyclerMessagesListAdapter(this);
        StatefulRecyclerView listView = (StatefulRecyclerView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        listView.setLayoutManager(adapter.getLayoutManager());
        listView.setAdapter(adapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_MESSAGE_KEY)){
            Message msg = bundle.getParcelable(BUNDLE_MESSAGE_KEY);
            if (msg != null) Log.i(Messages.class.getSimpleName(), "msg: " + msg.toString());
            List<Message> messageList = new ArrayList<>();
            messageList.add(msg);
            adapter.setDataChanged(messageList);
        }else{
            // Without the extra, the list comes from a single database query with argument 0. It
            // fills the adapter once, and nothing reloads it while the screen stays open.
            adapter.setDataChanged(Main.get(this).getDBInstance().getMessages(0));
        }
    }
}
