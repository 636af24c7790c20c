/*
 * Turns an SDK exception into a localized message string by switching on its error type and
 * reading the matching string resource through the SDK's resource helper. Types without a
 * dedicated case fall back to inspecting the wrapped cause. Anything still unresolved, including a
 * null exception, yields the generic unknown-error message.
 */
package app.sync;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;

import java.net.UnknownHostException;

// Maps SDK errors to user-facing messages
public final class ErrorMessages {
    // Returns string error message
    public static String getErrorMessage(PSCException exception) {
        // Stays null when the exception is null or no branch matches, which routes to the fallback
        // at the end.
        String s = null;
        if (exception != null) {
            switch (exception.getType()) {
                case NoFolders:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_no_folders);
                    break;
                case NotAllowed:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_not_allowed);
                    break;
                case NoInternetConnection:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_no_connection);
                    break;
                case NoLoggedUser:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_no_logged_user);
                    break;
                case WebServiceFailed:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_ws_failed);
                    break;
                case UnableToCreateFiles:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_unable_to_create_files);
                    break;
                case FilesCorrupted:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_files_corrupted);
                    break;
                case CanceledByUser:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_canceled_by_user);
                    break;
                case InvalidUserOrBadPassword:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_invalid_user_password);
                    break;
                case UnableToCreateProjectData:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_unable_to_create_data_project);
                    break;
                case ChannelIsNull:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_channel_is_null);
                    break;
                case PublicationsIsNull:
                    s = PSCHelper.RESOURCE().getString(R.string.error_message_publications_is_null);
                    break;
                default:
                    // An unlisted type whose wrapped cause is an UnknownHostException, meaning a
                    // host name failed to resolve, is reported with the same text as
                    // NoInternetConnection.
                    if (exception.getException() != null && exception.getException() instanceof UnknownHostException) {
                        s = PSCHelper.RESOURCE().getString(R.string.error_message_no_connection);
                    }
            }
        }
        // Example: a null exception, or an unlisted type wrapping an IOException, reaches here
        // with s still null and returns the unknown-error text.
        if (s == null) {
            return PSCHelper.RESOURCE().getString(R.string.error_message_unknown);
        }
        return s;
    }
}
