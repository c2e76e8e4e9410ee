/*
 * Connects MediaController transport controls to the MediaSession they belong to, so that under
 * Robolectric a control call runs the app's session callback. The Session shadow runs the real
 * MediaSession constructor and then records the new session in the shared static list. Each
 * Controls method maps its call to a callback message code, and send() looks up the controller's
 * session in that list by token and posts the code to it through MediaSession's postToCallback.
 * Both sides lock the list itself while they touch it.
 */
package com.valrevia.ntv;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of media sessions (registered in robolectric.properties): Robolectric keeps no
 * link from a MediaController to its session, so these deliver the controller's transport commands
 * to the session's callback the way Android's session service does.
 */
public class HostShadows {
    /**
     * Every MediaSession built while the shadows are active; Controls.send reads it to find the
     * session behind a controller.
     */
    static final List<MediaSession> sessions = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            // The real constructor runs first, so the session has its token by the time it is
            // added to the list.
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            synchronized (sessions) {
                sessions.add(session);
            }
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        // Callback message codes of android.media.session.MediaSession.CallbackMessageHandler.
        static final int PLAY = 7, PAUSE = 12, STOP = 13, NEXT = 14, PREVIOUS = 15, SEEK_TO = 18;

        @RealObject
        Object controls;

        void send(int what, Object argument) {
            // "this$0" is the outer-instance field of the inner class TransportControls, which
            // gives the MediaController that owns these controls.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            synchronized (sessions) {
                for (MediaSession session : sessions) {
                    // Tokens are compared with equals: a controller matching no recorded session
                    // sends nothing, and one matching several sends to each.
                    if (session.getSessionToken().equals(controller.getSessionToken())) {
                        // The caller is given as a RemoteUserInfo with the controller's package
                        // name and this process's pid and uid; the extras Bundle is null.
                        ReflectionHelpers.callInstanceMethod(MediaSession.class, session, "postToCallback",
                                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                                        new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid())),
                                ClassParameter.from(int.class, what), ClassParameter.from(Object.class, argument),
                                ClassParameter.from(Bundle.class, null));
                    }
                }
            }
        }

        @Implementation
        protected void play() {
            send(PLAY, null);
        }

        @Implementation
        protected void pause() {
            send(PAUSE, null);
        }

        @Implementation
        protected void stop() {
            send(STOP, null);
        }

        @Implementation
        protected void skipToNext() {
            send(NEXT, null);
        }

        @Implementation
        protected void skipToPrevious() {
            send(PREVIOUS, null);
        }

        @Implementation
        protected void seekTo(long position) {
            // The position is boxed into a Long and travels as the message argument.
            send(SEEK_TO, position);
        }
    }
}
