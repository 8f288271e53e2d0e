/*
 * Host stand-in: the app's host here is Robolectric, not a phone. This starts the portal stand-in
 * on 127.0.0.1 (port from -Dcyrivia.portal.port, a free one by default), points the app at it and
 * launches LoginActivity as a user's first screen, printing what the screen shows.
 */
package com.cyrivia.run;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivia.cyrivia.LoginActivity;
import com.cyrivia.cyrivia.network.RestApiAdapter;
import com.cyrivia.portal.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunCyrivia {

    @Test
    public void launch() throws Exception {
        PortalStandIn portal = new PortalStandIn();
        String url = portal.start(Integer.getInteger("cyrivia.portal.port", 0));
        System.setProperty(RestApiAdapter.PORTAL_URL_PROPERTY, url);
        System.out.println("Portal stand-in at " + url);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Screen " + login.getClass().getSimpleName() + ":");
        print(login.getWindow().getDecorView());
        portal.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
