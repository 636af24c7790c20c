package app.projectfolder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.b_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;

import app.image.RoundedCornerTransform;

import imaging.cache.CacheStrategy;
import imaging.request.ImageOptions;

/**
 * Loads the publication icon into the fragment's iconView, using the publication's own placeholder
 * drawable, both with rounded corners, then sets the title. It reads fragment.publication when it
 * runs, not when it is posted.
 */
public final class PublicationIconLoader implements Runnable {

    public PublicationIconLoader(final ProjectFolderSummaryFragment fragment) {
        this.fragment = fragment;
    }

    public final ProjectFolderSummaryFragment fragment;

    @Override
    public void run() {

        Context context = this.fragment.l();

        h_2 placeholderManager = b_2.f(context);
        Drawable placeHolder = this.fragment.publication.getPlaceHolder();
        g_2 placeholderRequest = placeholderManager.l();
        placeholderRequest.M = placeHolder;
        placeholderRequest.P = true;
        g_2 placeholder = placeholderRequest.b(ImageOptions.cacheStrategyOf(CacheStrategy.DEFAULT)).b(ImageOptions.transformOf(new RoundedCornerTransform(context, 70, "#F4F4F4")));

        h_2 iconManager = b_2.f(context);
        Uri iconUri = this.fragment.publication.getIconUri();
        g_2 iconRequest = iconManager.l();
        iconRequest.M = iconUri;
        iconRequest.P = true;
        iconRequest.O = placeholder;
        iconRequest.b(ImageOptions.transformOf(new RoundedCornerTransform(context, 70, "#F4F4F4"))).t(this.fragment.iconView);

        this.fragment.titleView.setText(this.fragment.publication.getName());
    }
}
