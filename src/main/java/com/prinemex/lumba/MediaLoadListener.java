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
    public final void onStatus(String filePath, int errorCode) {
        // Only error codes -3 and -1 record the failed path; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.failedFilePath = filePath;
        }
    }

}
