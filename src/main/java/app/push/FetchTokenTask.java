package app.push;

import com.google.firebase.iid.FirebaseInstanceId;

import app.util.PrefsStore;

import ki.b_2;

import m8.k_2;

import s6.d_2;
import s6.i_2;

/**
 * Runs on a pooled thread. The callback completes only after a successful, non-null token result.
 */
public final class FetchTokenTask implements Runnable
{
    public final c8.c_2 firebaseApp;
    public final String senderId;
    public final String appId;
    public final b_2 callback;

    public FetchTokenTask(c8.c_2 firebaseApp, String senderId, String appId, b_2 callback)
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
        i_2<k_2> instanceIdResultTask = firebaseInstanceId.f();

        instanceIdResultTask.c(new d_2<k_2>()
        {
            @Override
            public final void b(i_2<k_2> task)
            {
                // Failed or empty results leave the callback uncompleted, so TokenReceiver never
                // runs.
                if (task.m())
                {
                    k_2 result = task.i();
                    if (result != null)
                    {
                        String fcmToken = result.a();

                        // Save into shared preferences senderId and fcm token
                        PrefsStore.putPref("kPSCGCMSenderId", FetchTokenTask.this.senderId);
                        PrefsStore.putPref("kPSCGCMAppId", FetchTokenTask.this.appId);
                        PrefsStore.putPref("kPSCGCMDeviceToken", fcmToken);

                        ((li.c_2) FetchTokenTask.this.callback).i(fcmToken);
                    }
                }
            }
        });
    }
}
