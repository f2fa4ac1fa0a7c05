/*
 * Forwards a media loader's result to the owner activity, together with the item the load was
 * started for, and stores the message of certain status updates as the activity's errorMessage.
 */
package com.prinemex.lumba;

final class MediaLoadListener implements MediaLoader.Listener {
    
    final AudioItem item;
    final AudioplayerActivity owner;
    
    MediaLoadListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult result) {
        owner.handleMediaResult(item, result);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 record their message; every other status is ignored.
        if (status == -3 || status == -1) {
            owner.errorMessage = message;
        }
    }

}
