package com.prinemex.lumba;

final class MediaLoadListener implements MediaLoader.Listener {
    
    final AudioItem item;
    final AudioplayerActivity owner;
    
    MediaLoadListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(MediaResult result) {
        AudioplayerActivity.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String filePath, int errorCode) {
        // Only error codes -3 and -1 record the failed path; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.failedFilePath = filePath;
        }
    }

}
