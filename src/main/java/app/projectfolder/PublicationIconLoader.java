/*
 * Fills the summary fragment's icon and title from its publication. Glide shows the publication's
 * placeholder, rounded with the same transform, until the icon URI loads. The fragment posts this
 * loader to the UI thread only when its publication is non-null.
 */
package app.projectfolder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.image.RoundedCornerTransform;

public final class PublicationIconLoader implements Runnable {

    public PublicationIconLoader(final ProjectFolderSummaryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Holds the fragment itself; run reads the fragment's publication, iconView and titleView when
     * it executes.
     */
    public final ProjectFolderSummaryFragment fragment;

    @Override
    public void run() {

        Context context = this.fragment.getContext();

        // The placeholder may be cached on disk under Glide's automatic strategy. No disk strategy
        // is set for the icon request.
        RequestBuilder<Drawable> placeholder = Glide.with(context).load(this.fragment.publication.getPlaceHolder())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .apply(RequestOptions.bitmapTransform(new RoundedCornerTransform(context, 70, "#F4F4F4")));

        Uri iconUri = this.fragment.publication.getIconUri();
        Glide.with(context).load(iconUri).thumbnail(placeholder)
                .apply(RequestOptions.bitmapTransform(new RoundedCornerTransform(context, 70, "#F4F4F4"))).into(this.fragment.iconView);

        this.fragment.titleView.setText(this.fragment.publication.getName());
    }
}
