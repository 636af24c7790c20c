package app.widget;

import java.util.ArrayList;

/**
 * Sets the owner's content size to two values, each the larger of one pair.
 */
public final class ContentSizeUpdater implements Runnable {

    /**
     * A reference to the {@link SnapScrollContainer} to update.
     */
    public final SnapScrollContainer owner;

    /**
     * The first value of each compared pair.
     */
    public final int widthA, widthB;

    /**
     * The second value of each compared pair.
     */
    public final int heightA, heightB;

    /**
     * Creates a task setting the content size of the `owner` {@link SnapScrollContainer}
     * to the maximum of each pair.
     */
    public ContentSizeUpdater(SnapScrollContainer owner, int widthA, int heightA, int widthB, int heightB) {
        this.owner = owner;
        this.widthA = widthA;
        this.heightA = heightA;
        this.widthB = widthB;
        this.heightB = heightB;
    }

    @Override
    public final void run() {
        ArrayList<Integer> contentSize = new ArrayList<Integer>();
        // Note the argument order (owner, widthA, heightA, widthB, heightB). Example: 100, 80, 40,
        // 60 gives [100, 60].
        contentSize.add(Math.max(this.widthA, this.heightA));
        contentSize.add(Math.max(this.widthB, this.heightB));
        this.owner.setContentSize(contentSize);
    }
}
