/*
 * Loads an avatar bitmap with Glide into an ImageView and saves each loaded bitmap to an app file,
 * whose path is kept in the path field. The constructor stores the loader as the view's tag, and
 * getAvatar reads that tag back as the Glide listener, so results reach whichever loader tagged
 * the view last. setAvatar reads the image picked in a result Intent, and Glide resizes and
 * centre-crops it to 300 by 300 before the same callbacks run.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

public final class AvatarLoader extends ContextWrapper implements RequestListener<Bitmap> {

    private ImageView mImageView;
    private String path;

    public AvatarLoader(Context context, ImageView imageView) {
        super(context);
        this.mImageView = imageView;
        this.mImageView.setTag(this);
    }

    public void getAvatar(Uri uri){
        RequestListener listener = (RequestListener) mImageView.getTag();
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(uri)
                .listener(listener)
                .submit();
    }

    public void setAvatar(Intent data) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
        Glide.with(getBaseContext().getApplicationContext())
                .asBitmap()
                .load(bitmap)
                .apply(new RequestOptions().override(300, 300).centerCrop())
                .listener(this)
                .submit();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Saving runs on a new thread, so getPath can still return the earlier path just after a load.
     */
    private void updatePath(final Bitmap bitmap){
        new Thread(new Runnable() {
            @Override
            public void run() {
                path = BitmapUtil.saveImageFile(getBaseContext(), bitmap);
            }
        }).start();
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // On failure the default user icon is shown. Returning false lets Glide go on with its own
        // failure handling.
        mImageView.setImageDrawable(getResources().getDrawable(org.ta.easy.R.drawable.ic_user));
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        updatePath(resource);
        mImageView.setImageBitmap(resource);
        return false;
    }
}
