package app.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;

/**
 * Loads the images of a Lottie animation from its extracted folder, given as value; images
 * embedded as base64 data URIs are decoded directly.
 */
public final class NamedValue implements ImageAssetDelegate {
    public final String value;

    public NamedValue(String str) {
        this.value = str;
    }

    @Override
    public Bitmap fetchBitmap(LottieImageAsset asset) {
        String fileName = asset.getFileName();
        if (fileName.startsWith("data:") && fileName.indexOf("base64,") > 0) {
            byte[] bytes = Base64.decode(fileName.substring(fileName.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return BitmapFactory.decodeFile(this.value + "/" + asset.getDirName() + fileName);
    }
}
