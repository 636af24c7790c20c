package app.callbacks;

import com.dratazo.sdk.external.PSCException;

/** Told whether a publication version's metadata is there. */
public interface MetadataCallback {
    void onSuccess();

    void onError(PSCException e);
}
