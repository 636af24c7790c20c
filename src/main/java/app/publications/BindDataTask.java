package app.publications;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import sd.t_2;
import sd.x;

/**
 * Fills the title, the sharing marker and the icon from the holder's publication.
 */
public final class BindDataTask implements Runnable {
    public final PublicationViewHolder holder;

    public BindDataTask(PublicationViewHolder publicationViewHolder) {
        this.holder = publicationViewHolder;
    }

    @Override
    public final void run() {
        this.holder.titleView.setText(this.holder.publication.getName());
        // The shared marker is shown only for publications where isMy() is false.
        this.holder.sharedView.setVisibility(this.holder.publication.isMy() ? INVISIBLE : VISIBLE);
        x request = t_2.d().f(this.holder.publication.getIconUri());
        // The placeholder is set on the request before a() starts loading into imageView.
        request.e = this.holder.publication.getPlaceHolder();
        request.a(this.holder.imageView, null);
    }
}
