package text.spans;

import android.text.SpannableStringBuilder;

import app.view.SyncView;

public class HtmlSpanFactory extends bb.c_2 {

    public static HtmlSpanFactory instance;

    /**
     * Synchronized so that concurrent first calls create only one shared factory. A result that is
     * not a SpannableStringBuilder throws ClassCastException.
     */
    public static synchronized SpannableStringBuilder parseHtml(String str) {
        if (instance == null) {
            instance = new HtmlSpanFactory();
        }

        return (SpannableStringBuilder) instance.b(str);
    }


    public HtmlSpanFactory() {
        super();
        if (SyncView.instance == null) {
            SyncView.instance = new SyncView();
        }
        c = SyncView.instance;
        // Only span tags get FontStyleSpan handling.
        c("span", new FontStyleSpan());
    }
}
