/*
 * Shows one pushed Message as a dialog-styled screen. Its text gets clickable links of every kind
 * Linkify knows. A non-empty image address is loaded as a bitmap through Glide and shown only once
 * it arrives. The Continue button just finishes the activity.
 */
package org.ta.easy.activity.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import org.ta.easy.instances.Message;

public class PushMessage extends AppCompatActivity {
    /**
     * The caller must put a parcelable Message under this key; without it only the Continue button
     * is wired.
     */
    public static final String BUNDLE_MESSAGE_KEY = "MESSAGE_KEY";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.ta.easy.R.layout.dialog_push);

        final TextView txtMessage = findViewById(org.ta.easy.R.id.message);
        final ImageView imageView = findViewById(org.ta.easy.R.id.image);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_MESSAGE_KEY)) {
            Message message = bundle.getParcelable(BUNDLE_MESSAGE_KEY);
            if (message != null) {
                txtMessage.setText(message.getMessage());
                Linkify.addLinks(txtMessage, Linkify.ALL);
                if (!message.getImage().isEmpty()){
                    RequestListener requestListener = new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                            // Returning false lets Glide carry on with its default failure
                            // handling and leaves the image view untouched.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                            imageView.setVisibility( View.VISIBLE );
                            imageView.setImageBitmap( resource );
                            return true;
                        }
                    };
                    // Decodes at most 600 by 600 pixels, scaling down to fit inside that box while
                    // keeping the aspect ratio.
                    RequestOptions resize = new RequestOptions().override( 600, 600 ).centerInside();
                    // submit() loads without a view target, so the listener is the only way the
                    // bitmap reaches the screen. The application context keeps the request
                    // independent of this activity's lifecycle.
                    Glide.with( getApplicationContext() ).asBitmap().load( message.getImage() ).apply( resize ).listener( requestListener ).submit();

                }else{
                    imageView.setVisibility( View.GONE );
                }
            }
        }

        findViewById(org.ta.easy.R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
