/*
 * Runnable that asks Firebase instance ID for this device's token, using the given FirebaseApp.
 * The request completes asynchronously. In the completion listener a successful, non-null result
 * has its token saved into prefs together with the sender id and app id. Only then is the Deferred
 * resolved with the token, so done callbacks such as TokenReceiver can rely on those prefs. A
 * failed task or a null result leaves the Deferred pending, and its done callbacks never run.
 */
package app.push;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.util.PrefsStore;

import org.jdeferred.Deferred;

public final class FetchTokenTask implements Runnable
{
    public final FirebaseApp firebaseApp;
    public final String senderId;
    public final String appId;
    public final Deferred callback;

    public FetchTokenTask(FirebaseApp firebaseApp, String senderId, String appId, Deferred callback)
    {
        this.firebaseApp = firebaseApp;
        this.senderId = senderId;
        this.appId = appId;
        this.callback = callback;
    }


    @Override
    public final void run()
    {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(this.firebaseApp);
        Task<InstanceIdResult> instanceIdResultTask = firebaseInstanceId.getInstanceId();

        instanceIdResultTask.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
        {
            @Override
            public final void onComplete(Task<InstanceIdResult> task)
            {
                if (task.isSuccessful())
                {
                    InstanceIdResult result = task.getResult();
                    if (result != null)
                    {
                        String fcmToken = result.getToken();

                        // Save into shared preferences senderId and fcm token
                        PrefsStore.putPref("kPSCGCMSenderId", FetchTokenTask.this.senderId);
                        PrefsStore.putPref("kPSCGCMAppId", FetchTokenTask.this.appId);
                        PrefsStore.putPref("kPSCGCMDeviceToken", fcmToken);

                        // Resolving runs the done callbacks attached to the promise, such as the
                        // TokenReceiver added in registerEndpoint.
                        FetchTokenTask.this.callback.resolve(fcmToken);
                    }
                }
            }
        });
    }
}
