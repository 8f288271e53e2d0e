package com.cyrivia.cyrivia.extras;

/**
 * Action run when the OK button of a Dialogs.alertCallback alert is pressed.
 */
public interface AlertCallback {
    void callback();
}
