/*
 * Stand-in of the Facebook SDK's LoginButton (see com.facebook.Session): a button whose click opens the
 * active session for reading.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.getActiveSession() == null) {
                    Session.setActiveSession(new Session());
                }
                Session.getActiveSession().openForRead();
            }
        });
    }

    /** The stand-in's account grants every field, so the permissions asked for change nothing. */
    public void setReadPermissions(List<String> permissions) {
    }

    /** The stand-in opens the session in place, so no login screen reports back to the fragment. */
    public void setFragment(Fragment fragment) {
    }
}
