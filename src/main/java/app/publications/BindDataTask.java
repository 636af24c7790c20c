/*
 * Fills a publication card with the publication's name, its shared marker and its icon;
 * PublicationViewHolder.updateView posts this task.
 */
package app.publications;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import com.squareup.picasso.Picasso;

public final class BindDataTask implements Runnable {
    public final PublicationViewHolder holder;

    public BindDataTask(PublicationViewHolder publicationViewHolder) {
        this.holder = publicationViewHolder;
    }

    @Override
    public final void run() {
        this.holder.titleView.setText(this.holder.publication.getName());
        // When isMy() is true the marker is hidden but still takes its layout space.
        this.holder.sharedView.setVisibility(this.holder.publication.isMy() ? INVISIBLE : VISIBLE);
        // Picasso shows the placeholder until the icon has loaded into imageView.
        Picasso.get().load(this.holder.publication.getIconUri())
                .placeholder(this.holder.publication.getPlaceHolder())
                .into(this.holder.imageView);
    }
}
