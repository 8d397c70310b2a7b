/*
 * A Runnable posted to the main looper. It asks the presenter's builder for a dialog and stores
 * the result on the presenter; if there is no builder, dialog stays unset.
 */
package com.sina.push.packetprocess;

final class BuildDialogTask implements Runnable {
    final DialogPresenter owner;

    BuildDialogTask(DialogPresenter dialogPresenter) {
        owner = dialogPresenter;
    }

    public final void run() {
        if (owner.builder != null) {
            owner.dialog = owner.builder.createDialog();
        }
    }
}
