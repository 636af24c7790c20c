/*
 * Builds one shared HtmlSpanner on first use, with span tags handled by FontStyleSpan and fonts
 * resolved by the shared SyncView. parseHtml is synchronized, so the instance is created once and
 * serves one caller at a time.
 */
package text.spans;

import android.text.SpannableStringBuilder;

import app.view.SyncView;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class HtmlSpanFactory extends HtmlSpanner {

    public static HtmlSpanFactory instance;

    public static synchronized SpannableStringBuilder parseHtml(String str) {
        if (instance == null) {
            instance = new HtmlSpanFactory();
        }

        return (SpannableStringBuilder) instance.fromHtml(str);
    }


    public HtmlSpanFactory() {
        super();
        if (SyncView.instance == null) {
            SyncView.instance = new SyncView();
        }
        setFontResolver(SyncView.instance);
        registerHandler("span", new FontStyleSpan());
    }
}
