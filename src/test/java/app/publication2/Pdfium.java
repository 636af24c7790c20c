/*
 * Stands in for PdfRenderer and its Page under Robolectric. The renderer's constructor reads the
 * whole file and keeps one width-height pair per MediaBox entry found, in file order. The page
 * count is the number of pairs. openPage builds a Page whose shadow constructor takes its pair
 * from the renderer's shadow by index. Rendering and closing do nothing.
 */
package app.publication2;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric runs no pdfium (PdfRenderer's natives, libpdfclient; and on the JVM PdfProcessor's detachFd stops at
 * FileDescriptor.getOwnerId$, an ART-only method): this reads the pages' MediaBox from the file and draws nothing.
 */
@Implements(PdfRenderer.class)
public class Pdfium {
    @RealObject PdfRenderer real;
    /**
     * One {width, height} per MediaBox match in the file, in file order.
     */
    final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary streams do not disturb the ASCII tokens
        // the pattern looks for.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // Only boxes written as plain integers from the origin match: "/MediaBox [0 0 612 792]"
        // gives {612, 792}, while a box with decimals or another origin, or one inside a
        // compressed stream, is not counted.
        for (Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(text); box.find(); ) {
            sizes.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Runs the Page constructor, and so its shadow below, with the real renderer, so the page
        // can find this shadow's sizes.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // An index past the pairs found throws IndexOutOfBoundsException from the list.
            size = ((Pdfium) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(android.graphics.Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
