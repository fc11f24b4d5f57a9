/*
 * On the UI thread, calls the listener's logout with true, whatever the server replied, if a
 * listener exists.
 */
package com.dg.sdk.login.request;

class LogoutCallback implements Runnable {
    final LogoutTask task;

    LogoutCallback(LogoutTask logoutTask) {
        this.task = logoutTask;
    }

    @Override
    public void run() {
        if (this.task.listener != null) {
            this.task.listener.logout(true);
        }
    }
}
